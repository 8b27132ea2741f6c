/*
 * Second code-entry step. The keypad builds a digit string, and onSubmitClick sends it through
 * CheckinClient.auth. The callback is routed through handleAuthResultOnUiThread, so
 * handleAuthResult runs on the UI thread, where it can hide the progress bar and show dialogs. The
 * header and version label are set up the same way as on the first screen.
 */
package net.melronex.charterchecklist.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.checklist.api.CheckinClient;

import net.melronex.charterchecklist.R;

/**
 * Second step after IntroActivity. It has the same keypad and calls CheckinClient.auth; on success
 * it opens HomeActivity and finishes, so back does not return here.
 */
public class IntroAuthActivity extends BaseChecklistActivity {

    private EditText cidField;
    private Button submitButton;
    private FrameLayout progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_auth);
        setupHeader();

        progressBar = findViewById(R.id.intro_progressBar);
        cidField = findViewById(R.id.intro_cid);
        submitButton = findViewById(R.id.intro_submit);

        // Empty when the package cannot be looked up, leaving only the app name in the label.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        StringBuilder versionBuilder = new StringBuilder().append(getString(R.string.app_name));
        if (!version.isEmpty()) versionBuilder.append(" v").append(version);
        ((TextView)findViewById(R.id.version)).setText(versionBuilder.toString());
    }

    /**
     * Digits 1 to 9 append their digit and delete drops the last character, so "45" becomes "4".
     * Ids not listed leave number at 0 and append 0.
     */
    public void onButtonClick(View view) {
        int number = 0;
        switch (view.getId()) {
            case R.id.intro_cid_1: number = 1; break;
            case R.id.intro_cid_2: number = 2; break;
            case R.id.intro_cid_3: number = 3; break;
            case R.id.intro_cid_4: number = 4; break;
            case R.id.intro_cid_5: number = 5; break;
            case R.id.intro_cid_6: number = 6; break;
            case R.id.intro_cid_7: number = 7; break;
            case R.id.intro_cid_8: number = 8; break;
            case R.id.intro_cid_9: number = 9; break;
            case R.id.intro_cid_del:
                if (cidField.getText().length() > 0)
                    cidField.setText(cidField.getText().toString().substring(0, cidField.getText().length() - 1));
                return;
        }

        cidField.setText(cidField.getText().toString() + String.valueOf(number));
    }

    /**
     * Passed as the method reference to auth. It only forwards both values into a Runnable on the
     * UI thread, so it does not matter which thread delivers the callback.
     */
    private void handleAuthResultOnUiThread(final String errorMessage, final Boolean authenticated) {
        runOnUiThread(() -> handleAuthResult(errorMessage, authenticated));
    }

    private void handleAuthResult(final String errorMessage, final Boolean authenticated) {
        // A null Boolean counts as failure. Every failure hides the progress bar; the authError
        // case goes to showAuthError, every other failure shows the message.
        if (errorMessage == null && authenticated != null && authenticated) {
            startActivity(new Intent(IntroAuthActivity.this, HomeActivity.class));
            finish();
        } else if (CheckinClient.getInstance().authError) {
            progressBar.setVisibility(View.GONE);
            showAuthError(errorMessage);
        } else {
            progressBar.setVisibility(View.GONE);
            new AlertDialog.Builder(IntroAuthActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.label_ok, null)
                    .show();
        }
    }

    public void onSubmitClick(View view) {
        // An empty field shows a prompt and makes no request. Otherwise the progress bar stays
        // visible until handleAuthResult hides it on failure, or the activity finishes on success.
        if (cidField.getText().length() > 0) {
            progressBar.setVisibility(View.VISIBLE);
            CheckinClient.getInstance().auth(this, cidField.getText().toString(),
                    this::handleAuthResultOnUiThread
            );
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.signatures_fillForm)
                    .setPositiveButton(R.string.label_ok, null)
                    .show();
        }
    }
}
