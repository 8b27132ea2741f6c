package net.melronex.charterchecklist.ui.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;

import app.checklist.api.CheckinClient;

import net.melronex.charterchecklist.R;

/**
 * Shows the downloaded category photo only while the image tag still equals this category's URL. A
 * photo closed or replaced in the meantime is ignored.
 */
class ImageLoadRunnable implements Runnable {
    final ImageLoadCallback callback;
    final String filename;
    final String error;

    ImageLoadRunnable(ImageLoadCallback callback, String filename, String error) {
        this.callback = callback;
        this.filename = filename;
        this.error = error;
    }

    @Override
    public void run() {

        // Show the image
        callback.activity.imageProgress.setVisibility(View.GONE);

        // Get the maximum displayable size, minus padding
        int maxWidth = (int) (0.9 * callback.activity.imageHolder.getMeasuredWidth() - (20f * callback.density));
        int maxHeight = (int) (0.9 * callback.activity.imageHolder.getMeasuredHeight() - (20f * callback.density));

        // Check the URL is still the same
        Object tag = callback.activity.image.getTag();

        // Do we have a bitmap?
        if (filename != null && tag != null && callback.category.imageUrl.compareTo((String) tag) == 0) {
            Bitmap bitmap = CheckinClient.getInstance().loadScaledBitmap(
                    callback.activity, filename, maxWidth);
            // A file that cannot be decoded closes the viewer.
            if (bitmap != null) {

                // Resize to maximum dimensions while maintaining aspect ratio
                int width;
                // Same fit as the activity's layout listener: width limited first, then height if
                // it still overflows.
                int height = (int) ((float) bitmap.getHeight() / (float) bitmap.getWidth() * maxWidth);
                if (height > maxHeight) {
                    width = (int) ((float) bitmap.getWidth() / (float) bitmap.getHeight() * maxHeight);
                    height = maxHeight;
                } else {
                    width = maxWidth;
                }

                // Set the size in the layout
                callback.params.width = width;
                callback.params.height = height;
                callback.activity.image.setImageBitmap(bitmap);
                callback.activity.image.requestLayout();
                callback.activity.image.setVisibility(View.VISIBLE);
            } else {
                callback.activity.onImageCloseClick(null);
            }
        } else {
            // With neither a file nor an error, the viewer stays open with the spinner hidden. An
            // error for a photo that is no longer shown is ignored.
            if (this.error != null && tag != null && callback.category.imageUrl.compareTo((String) tag) == 0)
                new AlertDialog.Builder(callback.activity).setTitle(R.string.app_name).setMessage(this.error)
                        .setPositiveButton(R.string.label_ok, new CloseImageListener(this)).show();
        }
    }
}
