/*
 * Screens share this base for three jobs. setupHeader attaches a layout listener that copies the
 * holder's measured size into fields for subclasses, and onDestroy removes that listener.
 * showAuthError starts device registration, where registerDialog passes from a progress dialog to
 * a device-code dialog. CheckinClient reports the two steps through callbacks, which are moved to
 * the UI thread. The final callback either restarts the app at IntroActivity or shows the error.
 */
package net.melronex.charterchecklist.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import app.checklist.api.CheckinClient;

import net.melronex.charterchecklist.R;
import net.melronex.charterchecklist.ui.view.CustomToolbar;

/**
 * Base of every screen: the header, the holder's size after each layout pass and the device
 * registration offered on an auth error.
 */
public class BaseActivity extends AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener {

    protected View holderView;
    /**
     * measuredWidth and measuredHeight stay 0 until the first layout pass after setupHeader finds
     * a holder. breakpointWidth is a pixel size read in onCreate.
     */
    protected int measuredWidth, measuredHeight, breakpointWidth;

    /**
     * Holds whichever dialog registration currently shows, so each callback dismisses the one that
     * is up at that moment.
     */
    private Dialog registerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDimensionPixelSize turns the dimension into whole pixels so it can be compared with
        // the measured sizes.
        breakpointWidth = getResources().getDimensionPixelSize(R.dimen.breakpointWidth);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A listener can only be removed through a live observer; calling it on one that is no
        // longer alive throws IllegalStateException.
        if (holderView != null && holderView.getViewTreeObserver().isAlive())
            holderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * Called after setContentView.
     */
    protected void setupHeader() {
        CustomToolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
            toolbar.setTitle(getTitle());

        // A layout without a holder gets no listener, so onGlobalLayout never runs for it and
        // holderView stays null there.
        holderView = findViewById(R.id.holder);
        if (holderView != null)
            holderView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        // Runs after every layout pass, so the fields follow rotation and resizing, not just the
        // first layout.
        measuredWidth = holderView.getMeasuredWidth();
        measuredHeight = holderView.getMeasuredHeight();
    }

    protected void hideKeyboard() {
        View view = getCurrentFocus();
        // With nothing focused, the decor view still supplies a window token for the input method
        // manager.
        if (view == null)
            view = getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The gateway refused this device or user: offer to register the device.
     */
    public void showAuthError(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.base_registerDevice, (dialog, which) -> registerDevice())
                .setNegativeButton(R.string.label_cancel, null)
                .show();
    }

    private void registerDevice() {
        registerDialog = ProgressDialog.show(this, null, getString(R.string.base_registering));
        // Both callbacks may arrive on a worker thread.
        CheckinClient.getInstance().register(this,
                (err, code) -> runOnUiThread(() -> onDeviceCode(err, code)),
                (err, ok) -> runOnUiThread(() -> onDeviceRegistered(err, ok)));
    }

    private void onDeviceCode(String err, String code) {
        registerDialog.dismiss();
        // A missing code counts as a failure, and the message shown is err as it arrived.
        if (err != null || code == null) {
            showMessage(err);
            return;
        }
        // Stays up while the client polls for the operator's approval.
        registerDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.base_deviceCode, code))
                .setCancelable(false)
                .show();
    }

    private void onDeviceRegistered(String err, Boolean ok) {
        registerDialog.dismiss();
        // ok is a boxed Boolean, so null and false both lead to the message branch.
        if (err == null && ok != null && ok) {
            Intent intent = new Intent(this, IntroActivity.class);
            // Together the two flags drop the whole back stack, so IntroActivity starts as the
            // only screen; finish ends this one as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else
            showMessage(err);
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.label_ok, null)
                .show();
    }
}
