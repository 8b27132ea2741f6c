/*
 * Decodes bitmaps in two ways. loadScaledBitmap reads an app-private file and subsamples it by a
 * power of two so it roughly fits a target width. showImages decodes two raw resources and shows
 * the first one in a view. The single instance from getInstance keeps bitmaps between showImages
 * calls, so each call can switch the previous view to its second image and recycle bitmaps kept
 * from earlier calls.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.melronex.charterchecklist.R;

public class ImageLoader {
	private static ImageLoader instance;

	/**
	 * Second image of the latest showImages call; the next call puts it in the previous view and
	 * then keeps it as previousBitmap.
	 */
	private Bitmap currentBitmap;
	/**
	 * First image of the latest call, shown in the latest view and recycled at the start of the
	 * next call.
	 */
	private Bitmap firstBitmap;
	private ImageView imageView;

	/**
	 * currentBitmap from the call before, kept one more call before it is recycled.
	 */
	private Bitmap previousBitmap;

	protected ImageLoader() {
	}

	public static ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	public Bitmap loadScaledBitmap(final Context context, final String fileName, int windowWidth) {
		Bitmap scaledBitmap = null;
		if (fileName != null) {
			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass only reads the header into outWidth and outHeight and allocates
				// no pixels. Because that stream is consumed, the file is opened again for the
				// real decode.
				options.inJustDecodeBounds = true;
				final FileInputStream fis = context.openFileInput(fileName);
				if (fis != null) {
					BitmapFactory.decodeStream(fis, null, options);
					fis.close();
					int width = options.outWidth;
					int height = options.outHeight;
					if (width > 0 && height > 0) {
						// Zero means use the display's width in pixels as the target.
						if (windowWidth == 0) {
							final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
							final Point sz = new Point();
							wm.getDefaultDisplay().getSize(sz);
							windowWidth = sz.x;
						}
						// For square or portrait images the target width shrinks by the aspect
						// ratio: 2000x4000 against 1080 gives 540.
						if (width <= height) {
							windowWidth = (int) (((float) width) / ((float) height) * windowWidth);
						}
						int scale = 1;
						// Halves while the next halving still exceeds the target: 2000 wide
						// against 540 becomes 1000 with scale 2, then stops because 500 is not
						// above 540.
						while (width / 2 > windowWidth) {
							width /= 2;
							height /= 2;
							scale *= 2;
						}
						options.inDither = false;
						options.inJustDecodeBounds = false;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						// A sample size of 2 makes the decoder keep every second pixel in each
						// direction, so 2000x4000 decodes as 1000x2000.
						options.inSampleSize = scale;
						options.inScaled = false;
						final FileInputStream pixels = context.openFileInput(fileName);
						scaledBitmap = BitmapFactory.decodeStream(pixels, null, options);
						pixels.close();
					} else {
						final String msg = context.getString(R.string.downloadFailed, "No bitmap dimensions");
						Log.w(ImageLoader.class.getName(), msg);
					}
				} else {
					final String msg = context.getString(R.string.downloadFailed, "No input stream");
					Log.w(ImageLoader.class.getName(), msg);
				}
			} catch (final IOException e) {
				// On an I/O failure the method returns null, as it does for a null name or zero
				// dimensions.
				Log.w(ImageLoader.class.getName(), "Unable to load icon: " + e.toString());
			}
		}

		return scaledBitmap;
	}

	public void showImages(final Context context, final int firstImage, final int secondImage,
			final ImageView imView) {
		// Switches the old view to currentBitmap first, so it no longer shows firstBitmap when
		// that bitmap is recycled below.
		if (imageView != null) {
			imageView.setImageBitmap(currentBitmap);
		}

		if (firstBitmap != null) {
			firstBitmap.recycle();
		}

		if (previousBitmap != null) {
			previousBitmap.recycle();
		}

		try (InputStream first = context.getResources().openRawResource(firstImage);
				InputStream second = context.getResources().openRawResource(secondImage)) {
			firstBitmap = BitmapFactory
					.decodeStream(first);
			// The outgoing second image is kept rather than recycled, because the old view was
			// just set to show it.
			previousBitmap = currentBitmap;

			currentBitmap = BitmapFactory
					.decodeStream(second);
		} catch (final IOException e) {
			Log.w(ImageLoader.class.getName(), "Unable to close image: " + e.toString());
		}

		// imView must be non-null; it is kept so that the next call can switch it to this call's
		// second image.
		imageView = imView;
		imageView.setImageBitmap(firstBitmap);
	}
}
