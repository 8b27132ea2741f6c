/*
 * Drives the terms, password, signatures and signature-pad screens of the charter
 * check-in/check-out flow under Robolectric by clicking their real views. Each scenario first
 * calls Session.signIn and Session.checkOut or checkIn, then builds the screen with
 * buildActivity(...).setup(), so the screen reads that checklist when it is created. Navigation is
 * checked by reading the next started intent from the shadow activity. Signatures come from sign,
 * which runs a real SignatureActivity and feeds its result back to the waiting screen.
 * CheckinClient.isDefaultApp is a static flag that several tests switch off, and tearDown switches
 * it back on.
 */
package net.melronex.charterchecklist.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.melronex.appcore.ui.view.PaintingCanvas;
import net.melronex.charterchecklist.Gateway;
import net.melronex.charterchecklist.R;
import net.melronex.charterchecklist.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.checklist.Checklist;
import app.checklist.Checklist.OperationType;
import app.checklist.api.CheckinClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14-17 (terms, password re-check, signatures page, signature capture) and SignaturesActivity's layouts and form rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class SignaturesJobsTest {

    /**
     * Restores the static flag after every test, so a test that turned it off cannot change the
     * layouts a later test expects.
     */
    @After
    public void tearDown() {
        CheckinClient.isDefaultApp = true;
    }

    /** Job 14: the terms and every priced item are listed under their category and group; next -> SignaturesActivity, or AuthActivity when the checklist asks for the PIN. */
    @Test
    public void job14_termsListPricedItemsThenNext() throws Exception {
        Session.signIn();
        Session.checkOut("ST-101", OperationType.RENTAL, "WO-1001", "C-2024-0815");
        // The screen is built only after checkOut, because it reads the current checklist while it
        // is being set up.
        TermsActivity t = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertTrue(text(t, R.id.terms).startsWith("The client confirms"));
        assertTrue(text(t, R.id.terms_translation).startsWith("Der Kunde"));
        ViewGroup items = t.findViewById(R.id.terms_itemsHolder);
        // Each priced item is one child row, in checklist order; the second row expects its
        // category label hidden and only its group, item and euro price shown.
        assertEquals(3, items.getChildCount());
        assertRow(items.getChildAt(0), "Deck", "Ground tackle", "Fenders", "\u20AC 35.00");
        assertRow(items.getChildAt(1), null, "Rig", "Dinghy present", "\u20AC 1800.00");
        assertRow(items.getChildAt(2), "Cabin", "Safety", "Life jackets", "\u20AC 45.00");
        // Buttons are found by their visible label through find, not by id, so a renamed string
        // resource changes which view is clicked.
        find(t, t.getString(R.string.ui_next)).performClick();
        assertStarted(t, SignaturesActivity.class);

        // A fresh session with ST-303 and no work order yields the checklist that asks for the
        // PIN, so the same next button leads to AuthActivity instead.
        Session.signIn();
        Session.checkOut("ST-303", OperationType.RENTAL, null, "C-77");
        TermsActivity pin = Robolectric.buildActivity(TermsActivity.class).setup().get();
        find(pin, pin.getString(R.string.ui_next)).performClick();
        assertStarted(pin, AuthActivity.class);
    }

    /** Job 15: a wrong password gives the dialog_invalidPassword alert and stays (also without a checklist); the right one opens SignaturesActivity. */
    @Test
    public void job15_passwordRecheck() throws Exception {
        Session.signIn();
        Session.checkOut("ST-303", OperationType.RENTAL, null, "C-77");
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // For a check-out, the heading shows the home screen's check-out label.
        assertEquals(a.getString(R.string.home_checkOut), text(a, R.id.auth_checkInOut));
        EditText password = a.findViewById(R.id.auth_password);
        View next = find(a, a.getString(R.string.ui_next));
        password.setText("1357");
        assertAlert(next, R.string.dialog_invalidPassword);
        // A rejected password starts no activity; if anything had been started it would be
        // consumed here and could not leak into the next assertStarted.
        assertNull(shadowOf(a).getNextStartedActivity());
        password.setText(Session.PASSWORD);
        next.performClick();
        assertStarted(a, SignaturesActivity.class);

        // Clearing the client's checklist checks that the wrong-password alert does not depend on
        // a checklist being present.
        CheckinClient.getInstance().checklist = null;
        AuthActivity bare = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) bare.findViewById(R.id.auth_password)).setText("1357");
        assertAlert(find(bare, bare.getString(R.string.ui_next)), R.string.dialog_invalidPassword);
    }

    /**
     * Job 16 (with job 17's screen as the app joins them): a default-app rental check-out asks for all three
     * signatures and both privacy ticks; missing ones -> alert; signed through SignatureActivity -> submission
     * -> ConfirmationActivity.
     */
    @Test
    public void job16_signaturesPageThenSubmission() throws Exception {
        Session.signIn();
        Checklist checklist = Session.checkOut("ST-101", OperationType.RENTAL, "WO-1001", "C-2024-0815");
        SignaturesActivity s = open();
        // In the default app, a rental check-out shows neither the tick questions nor the terms
        // text, only the three signature pads, both privacy ticks and notes.
        assertVisible(s, false, R.id.signatures_ticksHolder, R.id.signatures_terms);
        assertVisible(s, true, R.id.signatures_baseManagerHolder, R.id.signatures_clientHolder, R.id.signatures_driverHolder,
                R.id.signatures_clientPrivacy, R.id.signatures_driverPrivacy, R.id.signatures_notesHolder);
        View next = s.findViewById(R.id.signatures_submit);
        // With nothing signed or ticked, submit must raise the fill-form alert and go no further.
        assertAlert(next, R.string.signatures_fillForm);

        sign(s, R.id.signatures_baseManagerHolder);
        sign(s, R.id.signatures_clientHolder);
        sign(s, R.id.signatures_driverHolder);
        // Each pad's result is stored on its own checklist field: base manager, client (signature)
        // and driver.
        assertNotNull(checklist.signatureBaseManager);
        assertNotNull(checklist.signature);
        assertNotNull(checklist.signatureDriver);
        assertNotNull(((ImageView) s.findViewById(R.id.signatures_client)).getDrawable());
        // Ticking only the client privacy box is still an incomplete form; the driver's is needed
        // as well.
        s.findViewById(R.id.signatures_clientPrivacy).performClick();
        assertAlert(next, R.string.signatures_fillForm);
        s.findViewById(R.id.signatures_driverPrivacy).performClick();
        ((EditText) s.findViewById(R.id.signatures_notes)).setText("Handed over with full tank");
        // Typed notes reach checklist.notes at once, before submit is pressed.
        assertEquals("Handed over with full tank", checklist.notes);

        next.performClick();
        // Submitting shows a progress dialog while the upload runs; started only peeks at the
        // intent, so Gateway.until can poll it repeatedly until ConfirmationActivity appears.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Gateway.until(() -> started(s, ConfirmationActivity.class));
    }

    /** Job 17: drawing gives PNG bytes under "data" with RESULT_OK; clear, an empty canvas or cancel end as RESULT_CANCELED. */
    @Test
    public void job17_signatureCapture() throws Exception {
        SignatureActivity a = Robolectric.buildActivity(SignatureActivity.class).setup().get();
        PaintingCanvas canvas = a.findViewById(R.id.signature_paintingCanvas);
        draw(canvas);
        ((ViewGroup) canvas).getChildAt(0).performClick(); // the canvas's own Clear button
        assertNull(canvas.getImage());
        find(a, a.getString(R.string.label_submit)).performClick();
        // Submitting an empty canvas finishes with RESULT_CANCELED rather than returning an image.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

        SignatureActivity b = Robolectric.buildActivity(SignatureActivity.class).setup().get();
        draw(b.findViewById(R.id.signature_paintingCanvas));
        find(b, b.getString(R.string.label_submit)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        byte[] png = shadowOf(b).getResultIntent().getByteArrayExtra("data");
        // 0x89 followed by "PNG" is the standard start of a PNG file, so the bytes under "data"
        // are a PNG image.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));

        SignatureActivity c = Robolectric.buildActivity(SignatureActivity.class).setup().get();
        draw(c.findViewById(R.id.signature_paintingCanvas));
        // Cancel finishes as canceled even after a stroke, and it sets no result intent.
        find(c, c.getString(R.string.label_cancel)).performClick();
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
        assertNull(shadowOf(c).getResultIntent());
    }

    /** Rule: SignaturesActivity's three layouts (check-out rental/CRV; other phase or no contract; check-in with contract), each in and outside the default app where it differs. */
    @Test
    public void signaturesThreeLayouts() throws Exception {
        // 1, outside the default app: client signature with the terms only
        Session.signIn();
        Session.checkOut("ST-101", OperationType.RENTAL, "WO-1001", "C-2024-0815");
        // The flag is changed after checkOut but before open, because the layout is chosen when
        // the activity is created.
        CheckinClient.isDefaultApp = false;
        SignaturesActivity s = open();
        assertEquals(s.getString(R.string.home_checkOut), text(s, R.id.signatures_checkInOut));
        assertTrue(text(s, R.id.signatures_terms).startsWith("The client confirms"));
        assertVisible(s, true, R.id.signatures_clientHolder, R.id.signatures_clientPrivacy, R.id.signatures_terms, R.id.signatures_termsTranslation);
        assertVisible(s, false, R.id.signatures_ticksHolder, R.id.signatures_baseManagerHolder, R.id.signatures_driverHolder, R.id.signatures_driverPrivacy);

        // 2: a check-out without a contract keeps only the base manager's signature
        Session.signIn();
        // A maintenance check-out with no work order and no contract gets the intro text, a submit
        // label on the button and the base manager pad alone.
        Session.checkOut("ST-101", OperationType.MAINTENANCE, null, null);
        s = open();
        assertEquals(s.getString(R.string.signatures_intro), text(s, R.id.signatures_text));
        assertEquals(s.getString(R.string.label_submit), text(s, R.id.signatures_submit));
        assertVisible(s, true, R.id.signatures_baseManagerHolder);
        assertVisible(s, false, R.id.signatures_ticksHolder, R.id.signatures_notesHolder, R.id.signatures_terms, R.id.signatures_clientHolder,
                R.id.signatures_clientPrivacy, R.id.signatures_driverHolder, R.id.signatures_driverPrivacy);

        // 3, outside the default app: check-in with a contract asks the five ticks and the client signature
        Session.signIn();
        Session.checkIn("ST-202", "WO-1002");
        CheckinClient.isDefaultApp = false;
        s = open();
        assertEquals(s.getString(R.string.home_checkIn), text(s, R.id.signatures_checkInOut));
        // A check-in with a contract swaps the intro for signatures_text and shows tick questions
        // up to tick 5.
        assertEquals(s.getString(R.string.signatures_text), text(s, R.id.signatures_text));
        assertVisible(s, true, R.id.signatures_ticksHolder, R.id.signatures_tick4, R.id.signatures_tick5, R.id.signatures_clientHolder, R.id.signatures_notesHolder);
        assertVisible(s, false, R.id.signatures_terms, R.id.signatures_baseManagerHolder, R.id.signatures_driverHolder);

        // 3, default app: all three signatures, no ticks
        CheckinClient.isDefaultApp = true;
        s = open();
        assertVisible(s, true, R.id.signatures_baseManagerHolder, R.id.signatures_clientHolder, R.id.signatures_driverHolder);
        assertVisible(s, false, R.id.signatures_ticksHolder, R.id.signatures_terms);
    }

    /**
     * Rule: onNextClick's checks outside the default app at a check-in with a contract: client signature plus
     * privacy (the translation ticks it too); every visible tick answered; tick 3 "yes" needs notes; tick 5
     * "yes" -> DamageReportActivity with the declarations; yes/no of a tick exclude each other.
     */
    @Test
    public void signaturesFormRulesCheckinWithTicks() throws Exception {
        Session.signIn();
        Checklist checklist = Session.checkIn("ST-202", "WO-1002");
        CheckinClient.isDefaultApp = false;
        SignaturesActivity s = open();
        View next = s.findViewById(R.id.signatures_submit);
        sign(s, R.id.signatures_clientHolder);
        assertAlert(next, R.string.signatures_fillForm);
        // Clicking the translated privacy label selects the main privacy box too.
        s.findViewById(R.id.signatures_clientPrivacyTranslation).performClick();
        assertTrue(s.findViewById(R.id.signatures_clientPrivacy).isSelected());

        // Ticks 1 to 4 are answered but tick 5 is not, so the form is still incomplete.
        click(s, R.id.signatures_tick1_yes, R.id.signatures_tick2_no, R.id.signatures_tick3_yes, R.id.signatures_tick4_no);
        assertAlert(next, R.string.signatures_fillForm);
        // Clicking "no" and then "yes" on tick 5 leaves only "yes" selected, so the last click
        // wins.
        click(s, R.id.signatures_tick5_no, R.id.signatures_tick5_yes);
        assertFalse(s.findViewById(R.id.signatures_tick5_no).isSelected());
        // Tick 3 answered "yes" makes notes mandatory, and this is checked after every tick is
        // answered.
        assertAlert(next, R.string.signatures_fillNotes);
        ((EditText) s.findViewById(R.id.signatures_notes)).setText("Scratch on the bow");
        next.performClick();
        assertStarted(s, DamageReportActivity.class);
        // Declarations follow tick order with yes as true and no as false; for example, answers
        // yes, no, yes, no, yes give [true, false, true, false, true].
        assertEquals(Arrays.asList(true, false, true, false, true), checklist.declarations);

        // Tick 1 "yes" clicked again is unanswered again
        click(s, R.id.signatures_tick1_yes);
        assertFalse(s.findViewById(R.id.signatures_tick1_yes).isSelected() || s.findViewById(R.id.signatures_tick1_no).isSelected());
        assertAlert(next, R.string.signatures_fillForm);
    }

    /**
     * Rule: onNextClick's other passes: the default app's check-in needs all three signatures and both privacy
     * ticks and then goes to DamageReportActivity; without a contract, or on another check-out with one from
     * its reservation (the layout with only that signature), the base manager's signature alone submits.
     */
    @Test
    public void signaturesFormRulesDefaultAppAndNoContract() throws Exception {
        Session.signIn();
        Session.checkIn("ST-202", "WO-1002");
        SignaturesActivity s = open();
        View next = s.findViewById(R.id.signatures_submit);
        sign(s, R.id.signatures_baseManagerHolder);
        sign(s, R.id.signatures_clientHolder);
        sign(s, R.id.signatures_driverHolder);
        // Only the client privacy box is ticked, so the driver's is still missing.
        click(s, R.id.signatures_clientPrivacy);
        assertAlert(next, R.string.signatures_fillForm);
        // The driver's translated label ticks the driver privacy box, which completes the form.
        click(s, R.id.signatures_driverPrivacyTranslation);
        next.performClick();
        assertStarted(s, DamageReportActivity.class);

        Session.signIn();
        // Without a contract, the base manager's signature alone is enough to submit.
        Session.checkOut("ST-101", OperationType.MAINTENANCE, null, null);
        SignaturesActivity m = open();
        View submit = m.findViewById(R.id.signatures_submit);
        assertAlert(submit, R.string.signatures_fillForm);
        sign(m, R.id.signatures_baseManagerHolder);
        submit.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Gateway.until(() -> started(m, ConfirmationActivity.class));

        Session.signIn();
        // A maintenance check-out with a work order but no contract number still shows the
        // single-signature layout.
        Session.checkOut("ST-101", OperationType.MAINTENANCE, "WO-1001", null);
        SignaturesActivity c = open();
        sign(c, R.id.signatures_baseManagerHolder);
        c.findViewById(R.id.signatures_submit).performClick();
        Gateway.until(() -> started(c, ConfirmationActivity.class));
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static SignaturesActivity open() {
        // Builds the screen from whatever checklist Session last set up, so callers prepare the
        // session first.
        return Robolectric.buildActivity(SignaturesActivity.class).setup().get();
    }

    /** Taps a signature holder, signs in the SignatureActivity it opens and hands its result back. */
    private static void sign(SignaturesActivity s, int holder) {
        s.findViewById(holder).performClick();
        // Taking the result request consumes it, so every sign call sees only the request made by
        // its own tap.
        ShadowActivity.IntentForResult launched = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(SignatureActivity.class.getName(), launched.intent.getComponent().getClassName());
        // The pad is built with the launched intent so it gets the same extras the screen sent.
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, launched.intent).setup().get();
        draw(pad.findViewById(R.id.signature_paintingCanvas));
        find(pad, pad.getString(R.string.label_submit)).performClick();
        // The pad's result code and intent are delivered to the screen as the answer to that same
        // request intent.
        shadowOf(s).receiveResult(launched.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        ChecklistJobsTest.idle();
    }

    /**
     * Dispatches one stroke straight to the canvas: down at (20,20), move to (120,60), up at
     * (200,90). All three share the down time t, with event times t, t+20 and t+40.
     */
    private static void draw(PaintingCanvas canvas) {
        ChecklistJobsTest.idle();
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 90, 0));
    }

    /**
     * Clicks in the given order, which matters for ticks because a second click on the same answer
     * clears it.
     */
    private static void click(Activity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
    }

    /**
     * The latest alert before and after the click must differ, so an alert left over from an
     * earlier check cannot pass as the new one.
     */
    private static void assertAlert(View control, int message) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        control.performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, alert);
        assertEquals(control.getContext().getString(message), shadowOf(alert).getMessage().toString());
        // Dismissing keeps dialogs from piling up on screen; the before/after comparison, not the
        // dismissal, separates one check from the next.
        alert.dismiss();
    }

    /**
     * The resource entry name is the failure message, so a failing check names the view that was
     * wrong.
     */
    private static void assertVisible(Activity a, boolean visible, int... ids) {
        for (int id : ids)
            assertEquals(a.getResources().getResourceEntryName(id), visible, a.findViewById(id).getVisibility() == View.VISIBLE);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each started screen can be asserted
     * only once.
     */
    private static void assertStarted(Activity a, Class<?> next) {
        Intent started = shadowOf(a).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(next.getName(), started.getComponent().getClassName());
    }

    /**
     * peekNextStartedActivity leaves the intent in place, which makes this method safe to call
     * repeatedly while polling.
     */
    private static boolean started(Activity a, Class<?> next) {
        Intent started = shadowOf(a).peekNextStartedActivity();
        return started != null && next.getName().equals(started.getComponent().getClassName());
    }

    private static void assertRow(View row, String category, String group, String item, String price) {
        // A null category means the category label must be hidden, and its text is then not
        // compared.
        assertEquals(category != null, row.findViewById(R.id.terms_itemCategory).getVisibility() == View.VISIBLE);
        if (category != null) assertEquals(category, text(row, R.id.terms_itemCategory));
        assertEquals(group, text(row, R.id.terms_itemGroup));
        assertEquals(item, text(row, R.id.terms_item));
        assertEquals(price, text(row, R.id.terms_price));
    }

    /**
     * Casts to TextView, so the id must name a TextView or a subclass such as Button.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first shown TextView (or Button) in a's window with exactly this text. */
    static View find(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no view with text " + text, v);
        return v;
    }

    /**
     * Searches depth-first in child order and returns the first match; isShown skips views hidden
     * by themselves or an ancestor, and contentEquals compares characters, so styled text also
     * matches.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }
}
