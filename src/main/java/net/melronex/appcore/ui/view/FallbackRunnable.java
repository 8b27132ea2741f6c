package net.melronex.appcore.ui.view;

import android.view.View;

import app.net.WebsiteConnector;

/**
 * Clears the image view and shows the progress indicator if the image is not in the cache.
 */
class FallbackRunnable implements Runnable
{
    /**
     * The instance of the caller.
     */
    final ImageLoadCallback imageLoadCallback;

    /**
     * @param imageLoadCallback
     *        The callback that posted this runnable.
     */
    FallbackRunnable( ImageLoadCallback imageLoadCallback )
    {
        this.imageLoadCallback = imageLoadCallback;
    }

    @Override
    public void run()
    {
        // Clear the image view and show the progress animation, because the file is not
        // in the cache.
        this.imageLoadCallback.view.imageView.setImageDrawable(null);
        // The image is cleared unconditionally. The spinner appears only when no valid cached copy
        // exists for this URL and date, so cached loads do not flash it.
        if (!WebsiteConnector.getInstance().isCacheValid(this.imageLoadCallback.view.context,
            this.imageLoadCallback.imageUrl, this.imageLoadCallback.date))
        {
            this.imageLoadCallback.view.progressBar.setVisibility(View.VISIBLE);
        }
    }
}
