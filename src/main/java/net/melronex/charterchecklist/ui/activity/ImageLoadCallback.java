/*
 * Download callback for a category photo that keeps the activity, screen density, category and
 * image layout params, and passes the finished result to ImageLoadRunnable.
 */
package net.melronex.charterchecklist.ui.activity;

import android.widget.FrameLayout;

import app.checklist.DamageCategory;
import app.net.WebsiteConnector;

class ImageLoadCallback implements WebsiteConnector.DownloadCallback {

    final ChecklistActivity activity;
    final float density;
    final DamageCategory category;
    final FrameLayout.LayoutParams params;

    ImageLoadCallback(ChecklistActivity activity, float density, DamageCategory category, FrameLayout.LayoutParams params) {
        this.activity = activity;
        this.density = density;
        this.category = category;
        this.params = params;
    }
    @Override
    public void onStart() {
    }
    @Override
    public void onComplete(String error, String filename) {
        // The download may finish off the UI thread, so the view changes run through
        // runOnUiThread.
        activity.runOnUiThread(new ImageLoadRunnable(this, filename, error));
    }
}
