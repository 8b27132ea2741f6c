/*
 * Asks for a password before the user moves on to signatures for a check-in or check-out. onCreate
 * sets the labels for the checklist's phase and wires the keyboard Done action. onNextClick
 * compares the typed text with the password held by the CheckinClient instance, showing an error
 * dialog on a mismatch or opening SignaturesActivity on a match.
 */
package net.melronex.charterchecklist.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.checklist.api.CheckinClient;
import app.checklist.Checklist;

import net.melronex.charterchecklist.R;

public class AuthActivity extends BaseChecklistActivity {
	
	private EditText passwordField;
	
	/**
	 * Returns true only for the Done action, consuming it so the keyboard just closes instead of
	 * the default editor handling running.
	 */
	private boolean onPasswordAction(TextView v, int i, KeyEvent e) {
		
		boolean result = false;
		
		if (i == EditorInfo.IME_ACTION_DONE) {
			hideKeyboard();
			result = true;
		}
		
		return result;
	}
	
	public void onBackClick(View v) {
		hideKeyboard();
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth);
		
		setupHeader();
		this.passwordField = this.findViewById(R.id.auth_password);
		
		// With no checklist, the screen keeps its layout texts and no editor listener is set.
		if (checklist == null) {
			return;
		}
		
		passwordField.setOnEditorActionListener((v, i, e) -> onPasswordAction(v, i, e));
		
		if (this.checklist.phase == Checklist.ChecklistPhase.CHECKIN) {
			
			((TextView) findViewById(R.id.auth_title)).setText(R.string.auth_title);
			((TextView) findViewById(R.id.auth_checkInOut)).setText(R.string.home_checkIn);
		}
		else if (this.checklist.phase == Checklist.ChecklistPhase.CHECKOUT) {
			
			((TextView) findViewById(R.id.auth_title)).setText(R.string.auth_title);
			((TextView) findViewById(R.id.auth_checkInOut)).setText(R.string.home_checkOut);
		}
	}
	
	public void onNextClick(View v) {
		
		this.hideKeyboard();
		
		// compareTo is non-zero for any difference, including case or extra spaces. After a match
		// this activity is not finished, so it stays on the back stack.
		if (CheckinClient.getInstance().password.compareTo(this.passwordField.getText().toString()) != 0) {
			
			new AlertDialog.Builder(AuthActivity.this).setTitle(R.string.app_name)
					.setMessage(R.string.dialog_invalidPassword)
					.setPositiveButton(R.string.label_ok, null)
					.show();
		} else {
			AuthActivity.this.startActivity(new Intent(AuthActivity.this, SignaturesActivity.class));
		}
	}
}
