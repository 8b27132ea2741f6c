package net.melronex.appcore.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import app.net.WebsiteConnector.DownloadCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import net.melronex.charterchecklist.R;

/**
 * The callback object that is triggered when an image is loading.
 */
class ImageLoadCallback implements DownloadCallback
{
    /**
     * imageUrl is the URL this load was started for. It is compared with the view's current URL to
     * drop stale results.
     */
    final DownloadCallback callback;
    final Date date;
    final String imageUrl;
    final LoadingImageView view;
    
    ImageLoadCallback( LoadingImageView view, String imageUrl, DownloadCallback callback, Date date )
    {
        this.view = view;
        this.imageUrl = imageUrl;
        this.callback = callback;
        this.date = date;
    }
    
    @Override
    public void onStart()
    {
        // Posts to the main looper so the view is touched only from the UI thread, whichever
        // thread calls onStart.
        new Handler(Looper.getMainLooper()).post(new FallbackRunnable(this));
    }
    
    /**
     * Every failure path hides the spinner and passes a formatted message with a null filename.
     * Success passes a null error and the file name.
     */
    @Override
    public void onComplete( String error, String localFilename )
    {
        // Get access to the application context.
        Context context = view.context;
        
        // Was there an error?
        if (null != error)
        {
            // Hide the loading indicator.
            this.view.progressBar.setVisibility(View.GONE);
            
            // Log the event.
            Log.w(LoadingImageView.TAG, context.getString(R.string.imageLoadError, error));
            
            // Notify the client about the fatality.
            if (null != this.callback)
            {
                // The client receives the formatted message, not the raw error.
                this.callback.onComplete(context.getString(R.string.imageLoadError, error), null);
            }
        }
        else
        {
            // Decode the bounds first, then decode the bitmap with a sample size that fits the view.
            try
            {
                // Decode the dimensions.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, decoding returns null and fills only outWidth and
                // outHeight. The file is opened again for the real decode because this stream has
                // been read.
                InputStream boundsStream = context.openFileInput(localFilename);
                Bitmap oldBitmap = BitmapFactory.decodeStream(boundsStream, null, options);
                boundsStream.close();
                
                // Check whether we got a bitmap.
                if (options.outHeight <= 0 || options.outWidth <= 0)
                {
                    // Hide the loading indicator.
                    this.view.progressBar.setVisibility(View.GONE);
                    
                    // Log the event.
                    Log.w(LoadingImageView.TAG,
                        context.getString(R.string.imageLoadError, "No bitmap dimensions"));
                    
                    // Notify the client about the fatality.
                    if (null != this.callback)
                    {
                        this.callback.onComplete(
                            context.getString(R.string.imageLoadError, "No bitmap dimensions"), null);
                    }
                    
                    // The view keeps its URL with no drawable, so a later loadImage for the same
                    // URL retries the download.
                    return;
                }
                
                // Compute the desired width of the bitmap.
                int desiredWidth = view.getMeasuredWidth();
                // Width is 0 before the first measure pass, e.g. when the download finishes before
                // layout. The screen width then stands in.
                if (desiredWidth == 0)
                {
                    // Log the event.
                    Log.d(LoadingImageView.TAG,
                        "Image view width is zero - using screen dimensions as image size indicator");
                    
                    // Get the window manager.
                    WindowManager windowManager = (WindowManager)view.context
                        .getSystemService(Context.WINDOW_SERVICE);
                    
                    // Create the new point.
                    Point size = new Point();
                    
                    // Get the default display.
                    Display display = windowManager.getDefaultDisplay();
                    
                    // Get the width and height of the screen.
                    if (Build.VERSION.SDK_INT >= 13)
                    {
                        // Display.getSize exists from API 13; older devices use the separate width
                        // and height getters.
                        windowManager.getDefaultDisplay().getSize(size);
                    }
                    else
                    {
                        size.set(display.getWidth(), display.getHeight());
                    }
                    
                    // Use the width as desired width.
                    desiredWidth = size.x;
                }
                
                // Scale the desired width if the image orientation is vertical.
                if (options.outWidth <= options.outHeight)
                {
                    // Portrait or square images scale the target by width over height, e.g. view
                    // 1080 and image 1000x2000 give 540.
                    desiredWidth = (int)(desiredWidth * ((float)options.outWidth / options.outHeight));
                }
                
                // Calculate the sample size.
                int sampleSize = 1;
                if (options.outWidth > desiredWidth)
                {
                    // The sample size is 2 raised to ceil(log2(outWidth / desiredWidth)). E.g.
                    // 4000 wide with a target of 1080 gives a ratio of 3.7, which rounds up to 2²
                    // = 4, so the decode is 1000 wide.
                    sampleSize = (int)Math.pow(
                        2, (int)Math.ceil(Math.log(desiredWidth / (double)options.outWidth) / Math.log(0.5)));
                }
                
                // Apply the sample size.
                options.inBitmap = oldBitmap;
                options.inDither = false;
                options.inJustDecodeBounds = false;
                // Four bytes per pixel: a 4000x3000 image at sample size 4 decodes to 1000x750, or
                // 3,000,000 bytes.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inPurgeable = true;
                options.inSampleSize = sampleSize;
                // No density scaling, so only the sample size changes the decoded size.
                options.inScaled = false;
                InputStream bitmapStream = context.openFileInput(localFilename);
                Bitmap newBitmap = BitmapFactory.decodeStream(bitmapStream, null, options);
                bitmapStream.close();
                
                // Show the bitmap if the URL is still the current one.
                synchronized (this.view.lock)
                {
                    // Sanity check: Did we ask for a newer image meanwhile?
                    if (null == this.view.imageUrl || this.view.imageUrl.compareTo(this.imageUrl) != 0)
                    {
                        // We have been replaced, so abort, leaving the newer load's indicator.
                        return;
                    }
                    
                    // Hide the loading indicator.
                    this.view.progressBar.setVisibility(View.GONE);
                    
                    // Set the newly loaded image to the view and directly recycle any old one.
                    this.view.showBitmap(newBitmap, true);
                    // Must follow showBitmap, which clears localFilename.
                    this.view.localFilename = context.getFileStreamPath(localFilename).getAbsolutePath();
                    
                    // Re-scale the image view.
                    if (null != this.view.scaleType)
                    {
                        // Reapplies the scale type chosen in XML or through setScaleType.
                        this.view.imageView.setScaleType(this.view.scaleType);
                    }
                    
                    // Request a layout change.
                    this.view.requestLayout();
                    this.view.imageView.requestLayout();
                    
                    // Notify the client that we are done.
                    if (null != this.callback)
                    {
                        // Reached only when the URL still matches; a replaced request returns
                        // earlier without notifying its callback. This runs while holding the view
                        // lock.
                        this.callback.onComplete(null, localFilename);
                    }
                }
            }
            catch (IOException e)
            {
                // Hide the loading indicator.
                this.view.progressBar.setVisibility(View.GONE);
                
                // Log an error to logcat.
                Log.w(LoadingImageView.TAG, context.getString(R.string.imageLoadError, e.toString()));
                
                // Call the callback function.
                if (null != this.callback)
                {
                    // A missing file is reported like any other failure.
                    this.callback.onComplete(context.getString(R.string.imageLoadError, e.toString()), null);
                }
            }
        }
    }
}
