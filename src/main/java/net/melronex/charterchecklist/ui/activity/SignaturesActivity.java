/*
 * Collects the closing signatures, privacy acceptances, yes/no declarations and notes for the
 * shared checklist, then either opens the damage report or submits. onCreate hides sections
 * according to phase, operation type, app mode and contract number. onNextClick later reads that
 * same view visibility and selection state, so the two must change together. Signature pads return
 * through three result launchers that store byte arrays on the checklist and show them. Submission
 * is a static chain: an upload with progress, then an email step keyed by the returned submission
 * id, then confirmation, penalty or retry dialogs, each callback hopping to the UI thread before
 * it touches a dialog.
 */
package net.melronex.charterchecklist.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.checklist.api.CheckinClient;
import app.checklist.Checklist;

import java.util.ArrayList;
import java.util.Arrays;

import net.melronex.charterchecklist.R;

/**
 * Implements TextWatcher itself so the notes field can write straight into checklist.notes; the
 * watcher is attached only to that field.
 */
public class SignaturesActivity
	extends BaseChecklistActivity
	implements TextWatcher {

	/**
	 * Signature previews, each filled from the checklist byte array in onCreate and again when its
	 * pad returns.
	 */
	private ImageView baseManagerImage;
	
	/**
	 * The selected state of these privacy buttons is the acceptance flag that onNextClick
	 * requires.
	 */
	private Button clientPrivacyButton;
	private ImageView clientImage;
	private Button driverPrivacyButton;
	private ImageView driverImage;
	private EditText notesEditText;
	
	/**
	 * Registered in onCreate only when a checklist exists. onSignatureClick picks one by the
	 * tapped holder, and the launcher, not the intent, decides which checklist field receives the
	 * result.
	 */
	private ActivityResultLauncher<Intent> baseManagerSignatureLauncher;
	private ActivityResultLauncher<Intent> clientSignatureLauncher;
	private ActivityResultLauncher<Intent> driverSignatureLauncher;

	
	/**
	 * Hides sections in one of three layouts, then binds views and restores saved state for all
	 * three. Example: a CHECKIN with a contract number outside the default app keeps ticks, notes
	 * and the client signature, and hides the base manager, driver and terms.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signatures);
		setupHeader();
		
		if (checklist != null) {
			
			// Checkout for RENTAL or CRV has no declarations. Outside the default app only the
			// client signs, under the terms text. The default app keeps all three signatures
			// without terms.
			if (checklist.phase == Checklist.ChecklistPhase.CHECKOUT
					&& (CheckinClient.getInstance().operationType == Checklist.OperationType.RENTAL
							|| CheckinClient.getInstance().operationType == Checklist.OperationType.CRV)) {
				
				findViewById(R.id.signatures_ticksHolder).setVisibility(View.GONE);
				
				((TextView)findViewById(R.id.signatures_checkInOut)).setText(R.string.home_checkOut);
				
				if (!CheckinClient.isDefaultApp) {
					
					findViewById(R.id.signatures_baseManagerHolder).setVisibility(View.GONE);
					
					
					findViewById(R.id.signatures_driverPrivacy).setVisibility(View.GONE);
					findViewById(R.id.signatures_driverPrivacyTranslation).setVisibility(View.GONE);
					findViewById(R.id.signatures_driverHolder).setVisibility(View.GONE);
					
					((TextView)findViewById(R.id.signatures_terms)).setText(Html.fromHtml(checklist.textTerms));
					// A missing or empty translation hides its view, so no empty block is left.
					if (checklist.textTermsTranslation != null
							&& !checklist.textTermsTranslation.isEmpty()) {
						
						((TextView)findViewById(R.id.signatures_termsTranslation)).setText(Html.fromHtml(checklist.textTermsTranslation));
					}
					else {
						
						findViewById(R.id.signatures_termsTranslation).setVisibility(View.GONE);
					}
				} else {
					findViewById(R.id.signatures_terms).setVisibility(View.GONE);
					findViewById(R.id.signatures_termsTranslation).setVisibility(View.GONE);
				}
				
			} else if (checklist.phase != Checklist.ChecklistPhase.CHECKIN
					|| checklist.contractNo == null
					|| checklist.contractNo.isEmpty()) {
				
				((TextView)findViewById(R.id.signatures_checkInOut)).setText(checklist.phase == Checklist.ChecklistPhase.CHECKIN ? R.string.home_checkIn : R.string.home_checkOut);
				// Reached for any other checkout, or a check-in without a contract number. Only
				// the base-manager signature remains, and onNextClick accepts it on its own
				// because the client holder is hidden.
				findViewById(R.id.signatures_ticksHolder).setVisibility(View.GONE);
				
				findViewById(R.id.signatures_notesHolder).setVisibility(View.GONE);
				
				findViewById(R.id.signatures_terms).setVisibility(View.GONE);
				findViewById(R.id.signatures_termsTranslation).setVisibility(View.GONE);
				
				
				findViewById(R.id.signatures_clientPrivacy).setVisibility(View.GONE);
				findViewById(R.id.signatures_clientPrivacyTranslation).setVisibility(View.GONE);
				findViewById(R.id.signatures_clientHolder).setVisibility(View.GONE);
				
				findViewById(R.id.signatures_driverPrivacy).setVisibility(View.GONE);
				findViewById(R.id.signatures_driverPrivacyTranslation).setVisibility(View.GONE);
				findViewById(R.id.signatures_driverHolder).setVisibility(View.GONE);
				
				((TextView)findViewById(R.id.signatures_text)).setText(R.string.signatures_intro);
				
				((Button)findViewById(R.id.signatures_submit)).setText(R.string.label_submit);
			}
			else {
				
				((TextView)findViewById(R.id.signatures_checkInOut)).setText(R.string.home_checkIn);
				// Check-in with a contract number hides the terms in this layout; TermsActivity,
				// which opens this screen, shows them instead.
				findViewById(R.id.signatures_terms).setVisibility(View.GONE);
				findViewById(R.id.signatures_termsTranslation).setVisibility(View.GONE);
				
				// Outside the default app the client signs alone and answers the declarations; the
				// default app drops the declarations and keeps all signatures.
				if (!CheckinClient.isDefaultApp) {
					
					findViewById(R.id.signatures_baseManagerHolder).setVisibility(View.GONE);
					
					
					findViewById(R.id.signatures_driverPrivacy).setVisibility(View.GONE);
					findViewById(R.id.signatures_driverPrivacyTranslation).setVisibility(View.GONE);
					findViewById(R.id.signatures_driverHolder).setVisibility(View.GONE);
					
					((TextView)findViewById(R.id.signatures_text)).setText(R.string.signatures_text);
					
					// Ticks 4 and 5 only apply when damage report classes exist
					if (checklist.damageReportClasses == null
							|| checklist.damageReportClasses.size() == 0) {
						
						findViewById(R.id.signatures_tick4).setVisibility(View.GONE);
						findViewById(R.id.signatures_tick5).setVisibility(View.GONE);
					}
					
				} else {
					findViewById(R.id.signatures_ticksHolder).setVisibility(View.GONE);
				}
				
			}
			

			// Views are bound after the branch, so hidden sections are still bound and can be read
			// by onNextClick.
			baseManagerImage = findViewById(R.id.signatures_baseManager);

			clientPrivacyButton = findViewById(R.id.signatures_clientPrivacy);
			clientImage = findViewById(R.id.signatures_client);

			driverPrivacyButton = findViewById(R.id.signatures_driverPrivacy);
			driverImage = findViewById(R.id.signatures_driver);
			
			notesEditText = findViewById(R.id.signatures_notes);
			// The watcher is attached before setText, so the initial text also passes through
			// afterTextChanged and is written back; a null note becomes the empty string.
			notesEditText.addTextChangedListener(this);
			notesEditText.setText(checklist.notes);

			// Restores signatures already on the checklist, so opening the screen again for the
			// same checklist shows them.
			if (checklist.signatureBaseManager != null)
				baseManagerImage.setImageBitmap(
						BitmapFactory.decodeByteArray(
								checklist.signatureBaseManager, 0, checklist.signatureBaseManager.length));

			if (checklist.signature != null)
				clientImage.setImageBitmap(
						BitmapFactory.decodeByteArray(
								checklist.signature, 0, checklist.signature.length));

			if (checklist.signatureDriver != null)
				driverImage.setImageBitmap(
						BitmapFactory.decodeByteArray(
								checklist.signatureDriver, 0, checklist.signatureDriver.length));

			// Privacy text is put on both buttons only when present. Without it the layout's own
			// text stays and the translation buttons remain visible.
			if (checklist.textPrivacy != null
					&& !checklist.textPrivacy.isEmpty()) {

				clientPrivacyButton.setText(checklist.textPrivacy);
				driverPrivacyButton.setText(checklist.textPrivacy);

				Button clientTranslationButton = findViewById(R.id.signatures_clientPrivacyTranslation);
				Button driverTranslationButton = findViewById(R.id.signatures_driverPrivacyTranslation);

				if (checklist.textPrivacyTranslation != null
						&& !checklist.textPrivacyTranslation.isEmpty()) {

					clientTranslationButton.setText(Html.fromHtml(checklist.textPrivacyTranslation));
					driverTranslationButton.setText(Html.fromHtml(checklist.textPrivacyTranslation));
				} else {

					clientTranslationButton.setVisibility(View.GONE);
					driverTranslationButton.setVisibility(View.GONE);
				}
			}

			// registerForActivityResult must run before the activity is started, which is why all
			// three launchers are registered here rather than on click.
			baseManagerSignatureLauncher = registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					this::onBaseManagerSignatureResult);
			clientSignatureLauncher = registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					this::onClientSignatureResult);
			driverSignatureLauncher = registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					this::onDriverSignatureResult);
		}
	}
	

	public void onBackClick(View view) {
		
		hideKeyboard();
		finish();
	}

	
	/**
	 * Each yes/no pair acts as a three-state answer. A tap toggles the button and, when it becomes
	 * selected, clears its partner, so at most one of the pair is selected; a second tap returns
	 * the pair to unanswered.
	 */
	public void onTick1YesClick(View view) {
		
		view.setSelected(!view.isSelected());
		if (view.isSelected()) {
			findViewById(R.id.signatures_tick1_no).setSelected(false);
		}
	}
	
	public void onTick1NoClick(View view) {
		
		view.setSelected(!view.isSelected());
		if (view.isSelected()) {
			findViewById(R.id.signatures_tick1_yes).setSelected(false);
		}
	}
	
	public void onTick2YesClick(View view) {
		
		view.setSelected(!view.isSelected());
		if (view.isSelected()) {
			findViewById(R.id.signatures_tick2_no).setSelected(false);
		}
	}
	
	public void onTick2NoClick(View view) {
		
		view.setSelected(!view.isSelected());
		if (view.isSelected()) {
			findViewById(R.id.signatures_tick2_yes).setSelected(false);
		}
	}
	
	public void onTick3YesClick(View view) {
		
		view.setSelected(!view.isSelected());
		if (view.isSelected()) {
			findViewById(R.id.signatures_tick3_no).setSelected(false);
		}
	}
	
	public void onTick3NoClick(View view) {
		
		view.setSelected(!view.isSelected());
		if (view.isSelected()) {
			findViewById(R.id.signatures_tick3_yes).setSelected(false);
		}
	}

	
	/**
	 * Ticks 4 and 5 are checked only while their rows are visible, and onCreate hides those rows
	 * when the checklist has no damage report classes.
	 */
	public void onTick4YesClick(View view) {

		view.setSelected(!view.isSelected());
		if (view.isSelected()) {
			findViewById(R.id.signatures_tick4_no).setSelected(false);
		}
	}

	public void onTick4NoClick(View view) {

		view.setSelected(!view.isSelected());
		if (view.isSelected()) {
			findViewById(R.id.signatures_tick4_yes).setSelected(false);
		}
	}

	
	/**
	 * Outside the default app, a yes on tick 5 also sends a check-in to the damage report instead
	 * of submitting.
	 */
	public void onTick5YesClick(View view) {

		view.setSelected(!view.isSelected());
		if (view.isSelected()) {
			findViewById(R.id.signatures_tick5_no).setSelected(false);
		}
	}

	public void onTick5NoClick(View view) {

		view.setSelected(!view.isSelected());
		if (view.isSelected()) {
			findViewById(R.id.signatures_tick5_yes).setSelected(false);
		}
	}

	
	/**
	 * A translation button shares the acceptance state of its main privacy button, so tapping
	 * either text counts. Only the main button's selected state is checked later.
	 */
	public void onPrivacyClick(View view) {

		View privacyButton;

		// A click on a translation toggles the matching privacy button
		if (view.getId() == R.id.signatures_clientPrivacyTranslation) {
			privacyButton = clientPrivacyButton;
		} else if (view.getId() == R.id.signatures_driverPrivacyTranslation) {
			privacyButton = driverPrivacyButton;
		} else {
			privacyButton = view;
		}

		privacyButton.setSelected(!privacyButton.isSelected());
	}

	
	/**
	 * Every signature pad is opened with the same intent; any view other than the base-manager and
	 * client holders goes to the driver launcher.
	 */
	public void onSignatureClick(View view) {
		
		Intent signatureIntent = new Intent(this, SignatureActivity.class);

		if (view.getId() == R.id.signatures_baseManagerHolder) {

			baseManagerSignatureLauncher.launch(signatureIntent);
		}
		else if (view.getId() == R.id.signatures_clientHolder) {

			clientSignatureLauncher.launch(signatureIntent);
		}
		else {

			driverSignatureLauncher.launch(signatureIntent);
		}
	}
	
	/**
	 * Validation reads view state, not a model, so its outcome depends on the visibility onCreate
	 * chose. Example: a check-in outside the default app with a client signature and accepted
	 * privacy passes the first check even if the base manager never signed.
	 */
	public void onNextClick(View view) {
		
		hideKeyboard();

		// There are three ways to pass. An empty contract number, or the layout that shows only
		// the base-manager signature, plus that signature passes in either app mode. Outside the
		// default app, the client signature plus client privacy passes. In the default app, all
		// three signatures plus both privacy buttons are needed.
		AlertDialog.Builder alert;

		// Required signatures and privacy acceptances must be present
		if (((checklist.contractNo == null
				|| checklist.contractNo.isEmpty()
				|| findViewById(R.id.signatures_clientHolder).getVisibility() != View.VISIBLE) &&
						checklist.signatureBaseManager != null)
				|| (!CheckinClient.isDefaultApp
						&& checklist.signature != null
						&& clientPrivacyButton.isSelected())
				|| (CheckinClient.isDefaultApp
						&& checklist.signatureBaseManager != null
						&& checklist.signature != null
						&& checklist.signatureDriver != null
						&& clientPrivacyButton.isSelected()
						&& driverPrivacyButton.isSelected())) {

			// Every visible tick must be answered yes or no
			if (findViewById(R.id.signatures_ticksHolder).getVisibility() != View.VISIBLE
					|| ((findViewById(R.id.signatures_tick1_yes).isSelected()
							|| findViewById(R.id.signatures_tick1_no).isSelected())
						&& (findViewById(R.id.signatures_tick2_yes).isSelected()
								|| findViewById(R.id.signatures_tick2_no).isSelected())
						&& (findViewById(R.id.signatures_tick3_yes).isSelected()
								|| findViewById(R.id.signatures_tick3_no).isSelected())
						&& (findViewById(R.id.signatures_tick4).getVisibility() != View.VISIBLE
								|| findViewById(R.id.signatures_tick4_yes).isSelected()
								|| findViewById(R.id.signatures_tick4_no).isSelected())
						&& (findViewById(R.id.signatures_tick5).getVisibility() != View.VISIBLE
								|| findViewById(R.id.signatures_tick5_yes).isSelected()
								|| findViewById(R.id.signatures_tick5_no).isSelected()))) {

				// Declarations are recorded only outside the default app, as yes flags in tick
				// order, so a no and an unanswered tick are both false. The list is replaced on
				// each pass, so repeated taps do not append. Ticks 4 and 5 are added only while
				// the tick 4 row itself is visible, giving five entries instead of three.
				if (!CheckinClient.isDefaultApp) {

					checklist.declarations = new ArrayList<>(
							Arrays.asList(
									findViewById(R.id.signatures_tick1_yes).isSelected(),
									findViewById(R.id.signatures_tick2_yes).isSelected(),
									findViewById(R.id.signatures_tick3_yes).isSelected()));
					if (findViewById(R.id.signatures_tick4).getVisibility() == View.VISIBLE) {

						checklist.declarations.add(findViewById(R.id.signatures_tick4_yes).isSelected());
						checklist.declarations.add(findViewById(R.id.signatures_tick5_yes).isSelected());
					}
				}

				// A yes on tick 3 requires notes first. afterTextChanged keeps the notes current,
				// so typing and tapping Next again is enough.
				if (findViewById(R.id.signatures_ticksHolder).getVisibility() == View.VISIBLE
						&& findViewById(R.id.signatures_tick3_yes).isSelected()
						&& (checklist.notes == null
								|| checklist.notes.isEmpty())) {

					alert = new AlertDialog.Builder(this).setTitle(R.string.app_name);
					alert.setMessage(R.string.signatures_fillNotes).setPositiveButton(R.string.label_ok, null).show();
				}
				else if (checklist.phase == Checklist.ChecklistPhase.CHECKIN
						&& (CheckinClient.isDefaultApp
								|| findViewById(R.id.signatures_tick5).getVisibility() == View.VISIBLE
										&& findViewById(R.id.signatures_tick5_yes).isSelected())) {

					// A default-app check-in always continues to the damage report; outside it,
					// only a visible tick 5 answered yes does.
					Intent i = new Intent(this, DamageReportActivity.class);
					startActivity(i);
				} else {

					// Every other passing case uploads from here.
					submit(this);
				}
			} else {

				// The signatures pass but a visible tick is left unanswered.
				alert = new AlertDialog.Builder(this).setTitle(R.string.app_name);
				alert.setMessage(R.string.signatures_fillForm).setPositiveButton(R.string.label_ok, null).show();
			}
		} else {

			// A required signature or privacy acceptance is missing.
			alert = new AlertDialog.Builder(this).setTitle(R.string.app_name);
			alert.setMessage(R.string.signatures_fillForm).setPositiveButton(R.string.label_ok, null).show();
		}
	}


	/**
	 * Uploads and confirms the activity's checklist. Static and package-visible so that
	 * DamageReportSummaryActivity submits through this same flow from its own screen.
	 */
	static void submit(final BaseChecklistActivity activity) {

		// Progress uses a 0 to 1000 scale: the upload fills 0 to 900 and the email step jumps to
		// 950. The number format is removed so only the bar shows. The dialog cannot be cancelled,
		// so only the result handlers dismiss it.
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.submission_submitting));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setMax(1000);
		progressDialog.setProgress(0);
		progressDialog.show();

		// The first callback reports progress; the second delivers an error or a pair of
		// submission id and penalties amount.
		CheckinClient.getInstance().uploadChecklist(activity, activity.checklist,
				(message, percentCompleted) -> updateProgress(activity, progressDialog, message, percentCompleted),
				(error, submissionResult) -> postSubmitComplete(activity, progressDialog, error, submissionResult));
	}


	/**
	 * A fraction of 1 maps to 900, so 0.5 shows as 450, and a null fraction resets the bar to 0.
	 * Runs through runOnUiThread because views must be changed on the UI thread.
	 */
	private static void updateProgress(final BaseChecklistActivity activity, final ProgressDialog progressDialog, String message, Double percentCompleted) {

		// Upload covers the first 90% of the progress bar
		activity.runOnUiThread(() -> progressDialog.setProgress(
				percentCompleted != null
					? (int) (percentCompleted * 900) : 0));
	}

	/**
	 * Only hops to the UI thread; all decisions are made in onSubmitComplete.
	 */
	private static void postSubmitComplete(final BaseChecklistActivity activity, final ProgressDialog progressDialog,
			final String error,
			final Pair<String, Double> submissionResult) {

		activity.runOnUiThread(() -> onSubmitComplete(activity, error, submissionResult, progressDialog));
	}


	/**
	 * Proceeds only when there is no error and there is a submission result. An error that comes
	 * with a result still counts as a failure.
	 */
	private static void onSubmitComplete(final BaseChecklistActivity activity, String error,
			Pair<String, Double> submissionResult,
			ProgressDialog progressDialog) {

		AlertDialog.Builder alert;

		if (error == null
				&& submissionResult != null) {

			// first is the submission id passed to confirmation, and second is the penalties
			// amount shown afterwards.
			startSubmission(activity, submissionResult.first, submissionResult.second, progressDialog);
		} else {

			// The progress dialog is dismissed before the error shows. OK clears the task and
			// leaves, so a failed upload is not retried from here.
			progressDialog.dismiss();

			alert = new AlertDialog.Builder(activity).setTitle(R.string.app_name);
			alert.setMessage(R.string.dialog_submissionError)
					.setPositiveButton(R.string.label_ok, (dialog, which) -> navigateToHomeOnOk(activity, dialog, which)).show();
		}
	}


	/**
	 * Also used as the retry path from both error dialogs, with the same submission and amount each
	 * time.
	 */
	public static void startSubmission(final BaseChecklistActivity activity, String submissionUid, double penaltiesAmount, final ProgressDialog progressDialog) {

		// The email step reuses the progress dialog. A retry starts again from here with the same
		// id rather than uploading again.
		activity.runOnUiThread(() -> progressDialog.setProgress(950));

		CheckinClient.getInstance().emailChecklist(activity,
				submissionUid,
				(error, data) -> postSubmitResult(activity, progressDialog, penaltiesAmount, submissionUid, error, data));
	}


	/**
	 * Carries the penalties amount and the id through to the result handler, because the retry
	 * buttons need both.
	 */
	private static void postSubmitResult(final BaseChecklistActivity activity, final ProgressDialog progressDialog,
			final double penaltiesAmount, final String submissionUid,
			final String error, final Boolean data) {

		activity.runOnUiThread(() ->
			showSubmitResult(activity, error, data, progressDialog, penaltiesAmount, submissionUid));
	}


	/**
	 * Success needs no error and a true result; a null or false result is a failure even without
	 * an error message. In either outcome the penalties amount is shown first when it is above
	 * zero. Example: success with 12.5 shows the penalties dialog, whose OK opens confirmation;
	 * failure with 12.5 shows the penalties, then the retry/cancel dialog.
	 */
	private static void showSubmitResult(final BaseChecklistActivity activity, String error, Boolean data, ProgressDialog progressDialog, double penaltiesAmount,
			String submissionUid) {

		AlertDialog.Builder alert;

		if (error == null
				&& data != null
				&& data) {

			progressDialog.dismiss();

			// Written as not-greater-than-zero, so zero, negative values and NaN all skip the
			// penalties dialog.
			if (!(penaltiesAmount > 0)) {

				Intent successIntent = new Intent(activity, ConfirmationActivity.class);
				activity.startActivity(successIntent);
				return;
			}

			alert = new AlertDialog.Builder(activity).setTitle(R.string.app_name);
			alert.setMessage(activity.getString(R.string.dialog_penalties, penaltiesAmount))
					.setPositiveButton(R.string.label_ok, (dialog, which) -> openConfirmation(activity, dialog, which)).show();
		} else {

			progressDialog.dismiss();

			if (!(penaltiesAmount > 0)) {

				alert = new AlertDialog.Builder(activity).setTitle(R.string.app_name);
				alert.setMessage(R.string.dialog_submissionError)
						.setPositiveButton(R.string.label_retry, (dialog, which) -> retrySubmissionAfterPenalty(activity, submissionUid, penaltiesAmount, progressDialog, dialog, which))
						.setNegativeButton(R.string.label_cancel, (dialog, which) -> navigateToHomeOnCancel(activity, dialog, which)).show();
			} else {

				alert = new AlertDialog.Builder(activity).setTitle(R.string.app_name);
				alert.setMessage(activity.getString(R.string.dialog_penalties, penaltiesAmount))
						.setPositiveButton(R.string.label_ok, (dialog, which) -> showSubmissionErrorDialog(activity, submissionUid, penaltiesAmount, progressDialog, dialog, which)).show();
			}
		}
	}

	
	/**
	 * Shown after OK on the penalties dialog, with the same retry and cancel choices as the
	 * failure without penalties.
	 */
	private static void showSubmissionErrorDialog(final BaseChecklistActivity activity, final String submissionUid, final double penaltiesAmount, final ProgressDialog progressDialog, final DialogInterface dialog, final int which) {
		AlertDialog.Builder alert;

		alert = new AlertDialog.Builder(activity).setTitle(R.string.app_name);
		alert.setMessage(R.string.dialog_submissionError)
				.setPositiveButton(R.string.label_retry, (dialog1, which1) -> retrySubmission(activity, submissionUid, penaltiesAmount, progressDialog, dialog1, which1))
				.setNegativeButton(R.string.label_cancel, (dialog1, which1) -> navigateToHomeOnDismiss(activity, dialog1, which1)).show();
	}

	
	/**
	 * Retry sends only the email step again, with the same id and amount, so a retry that fails
	 * again shows the penalties dialog again.
	 */
	private static void retrySubmission(final BaseChecklistActivity activity, String submissionUid, double penaltiesAmount, ProgressDialog progressDialog, DialogInterface dialog, int which) {
		startSubmission(activity, submissionUid, penaltiesAmount, progressDialog);
	}

	
	/**
	 * Same retry as retrySubmission, reached from the failure dialog without penalties.
	 */
	private static void retrySubmissionAfterPenalty(final BaseChecklistActivity activity, String submissionUid, double penaltiesAmount, ProgressDialog progressDialog, DialogInterface dialog, int which) {
		startSubmission(activity, submissionUid, penaltiesAmount, progressDialog);
	}

	
	/**
	 * With autoReset the app returns to IntroAuthActivity, otherwise to HomeActivity. NEW_TASK
	 * plus CLEAR_TASK drops every screen of the finished checklist from the back stack.
	 */
	private static void navigateToHomeOnOk(final BaseChecklistActivity activity, DialogInterface dialog, int which) {

		activity.hideKeyboard();

		Intent intent = new Intent(activity, CheckinClient.getInstance().autoReset ? IntroAuthActivity.class : HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	
	/**
	 * Same navigation as navigateToHomeOnOk, used by the cancel button of the penalty failure
	 * path.
	 */
	private static void navigateToHomeOnDismiss(final BaseChecklistActivity activity, DialogInterface dialog, int which) {

		activity.hideKeyboard();

		Intent intent = new Intent(activity, CheckinClient.getInstance().autoReset ? IntroAuthActivity.class : HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	
	/**
	 * Same navigation as navigateToHomeOnOk, used by the cancel button of the failure dialog
	 * without penalties.
	 */
	private static void navigateToHomeOnCancel(final BaseChecklistActivity activity, DialogInterface dialog, int which) {

		activity.hideKeyboard();

		Intent intent = new Intent(activity, CheckinClient.getInstance().autoReset ? IntroAuthActivity.class : HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	
	/**
	 * Opens confirmation without finishing the calling activity, unlike the home navigation.
	 */
	private static void openConfirmation(final BaseChecklistActivity activity, DialogInterface dialog, int which) {

		Intent confirmationIntent = new Intent(activity, ConfirmationActivity.class);
		activity.startActivity(confirmationIntent);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	/**
	 * Copies the edited text into checklist.notes when its hash code matches that of the notes
	 * field's current text; the tick 3 check in onNextClick reads this value.
	 */
	@Override
	public void afterTextChanged(Editable s) {

		if (s.hashCode() == notesEditText.getText().hashCode()) {

			checklist.notes = s.toString();
		}
	}


	/**
	 * A cancelled pad or missing result data keeps the previous signature. An OK result without
	 * the data extra sets the field to null, which onNextClick then treats as unsigned.
	 */
	private void onBaseManagerSignatureResult(ActivityResult result) {

		Intent data = result.getData();

		if (result.getResultCode() == android.app.Activity.RESULT_OK
				&& data != null) {

			checklist.signatureBaseManager = data.getByteArrayExtra("data");

			if (checklist.signatureBaseManager != null)
				baseManagerImage.setImageBitmap(
						BitmapFactory.decodeByteArray(
								checklist.signatureBaseManager, 0, checklist.signatureBaseManager.length));
		}
	}


	/**
	 * Same handling as the base-manager result, stored in checklist.signature.
	 */
	private void onClientSignatureResult(ActivityResult result) {

		Intent data = result.getData();

		if (result.getResultCode() == android.app.Activity.RESULT_OK
				&& data != null) {

			checklist.signature = data.getByteArrayExtra("data");

			if (checklist.signature != null)
				clientImage.setImageBitmap(
						BitmapFactory.decodeByteArray(
								checklist.signature, 0, checklist.signature.length));
		}
	}


	/**
	 * Same handling, stored in checklist.signatureDriver, which only the default app's check
	 * requires.
	 */
	private void onDriverSignatureResult(ActivityResult result) {

		Intent data = result.getData();

		if (result.getResultCode() == android.app.Activity.RESULT_OK
				&& data != null) {

			checklist.signatureDriver = data.getByteArrayExtra("data");

			if (checklist.signatureDriver != null)
				driverImage.setImageBitmap(
						BitmapFactory.decodeByteArray(
								checklist.signatureDriver, 0, checklist.signatureDriver.length));
		}
	}
}
