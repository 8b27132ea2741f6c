/*
 * Dialog button handler that closes the category photo viewer, reaching the activity through its
 * runnable's callback.
 */
package net.melronex.charterchecklist.ui.activity;

import android.content.DialogInterface;

class CloseImageListener implements DialogInterface.OnClickListener {
    final ImageLoadRunnable runnable;

    CloseImageListener(ImageLoadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.callback.activity.onImageCloseClick(null);
    }
}
