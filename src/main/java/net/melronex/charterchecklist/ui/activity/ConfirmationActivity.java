/*
 * Closing screen of a checklist, showing a check-in or check-out title and farewell text depending
 * on the phase. Closing it, by button or back, clears the task and restarts at the intro
 * authentication screen when autoReset is on, or at the home screen otherwise.
 */
package net.melronex.charterchecklist.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.checklist.api.CheckinClient;
import app.checklist.Checklist;

import net.melronex.charterchecklist.R;

public class ConfirmationActivity extends BaseChecklistActivity {
	@Override public void onBackPressed() {
		onCloseClick(null);
	}

	public void onCloseClick(View view) {
		hideKeyboard();
		Intent intent = new Intent(this, CheckinClient.getInstance().autoReset? IntroAuthActivity.class : HomeActivity.class);
		// Clearing the task removes every activity of the finished checklist, so back cannot
		// return into it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmation);
		setupHeader();
		if(checklist.phase == Checklist.ChecklistPhase.CHECKIN) {
			((TextView) findViewById(R.id.confirmation_title)).setText(R.string.confirmation_checkinTitle);
			((TextView) findViewById(R.id.confirmation_bye)).setText(R.string.confirmation_checkinBye);
		} else {
			((TextView) findViewById(R.id.confirmation_title)).setText(R.string.confirmation_checkoutTitle);
			((TextView) findViewById(R.id.confirmation_bye)).setText(R.string.confirmation_checkoutBye);
		}
	}
}
