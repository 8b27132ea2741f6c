/*
 * Covers the upload and mail that SignaturesActivity starts after signing, and what the screens do
 * when either step fails. setUp signs in before each test, and submitSigned builds a checklist
 * that needs one signature and presses submit. Results arrive asynchronously, so started and
 * waitDialog poll through Gateway.until, and the server's own record is read back from
 * /admin/state to check what arrived.
 */
package net.melronex.charterchecklist.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.checklist.Checklist;
import app.checklist.api.CheckinClient;

import net.melronex.charterchecklist.Gateway;
import net.melronex.charterchecklist.R;
import net.melronex.charterchecklist.Session;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubmissionJobsTest {
    /**
     * The application context, used to check that the checklist and photo files are gone after a
     * submission.
     */
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Session.signIn();
    }

    /**
     * Opens a check-out without contract (one base-manager signature), adds a photo of photoBytes
     * (0: none), signs, and clicks next, which submits.
     */
    private SignaturesActivity submitSigned(int photoBytes, String token) throws Exception {
        // A maintenance check-out with no work order or contract needs only the base manager's
        // signature, so a single result completes the form.
        Checklist cl = Session.checkOut("ST-303", Checklist.OperationType.MAINTENANCE, null, null);
        if (photoBytes > 0) cl.photos.add(Session.photo("photo.png", photoBytes, 1));
        // A token set here replaces the client's session token before the screen is built; the
        // failure test uses one the server refuses.
        if (token != null) CheckinClient.getInstance().sessionToken = token;
        SignaturesActivity a = Robolectric.buildActivity(SignaturesActivity.class).setup().get();
        a.findViewById(R.id.signatures_baseManagerHolder).performClick();
        Intent sign = shadowOf(a).getNextStartedActivityForResult().intent;
        // Skips the pad and hands back the bytes 1, 2, 3 as the signature under "data".
        shadowOf(a).receiveResult(sign, Activity.RESULT_OK, new Intent().putExtra("data", new byte[] {1, 2, 3}));
        a.findViewById(R.id.signatures_submit).performClick();
        return a;
    }

    static Intent started(Activity a, Class<?> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        Gateway.until(() -> {
            // Takes started intents one at a time and discards those for other screens; it checks
            // found[0] first, so nothing more is taken once the match is found. The one-slot array
            // lets the lambda store its result.
            for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null; )
                if (i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            return found[0] != null;
        }, 30);
        return found[0];
    }

    static void waitDialog(int message) throws InterruptedException {
        String text = RuntimeEnvironment.getApplication().getString(message);
        // String.valueOf turns a missing message into "null", so the check does not throw while no
        // message is set.
        Gateway.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 30);
    }

    /** Job 18: SignaturesActivity submits — checklist.json with a photo in several chunks, the mail, ConfirmationActivity. */
    @Test
    public void submissionUploadsWholeChecklistAndMailsIt() throws Exception {
        // A 100000-byte photo makes the uploaded checklist larger than one chunk.
        SignaturesActivity a = submitSigned(100000, null);
        started(a, ConfirmationActivity.class);

        JSONObject state = Gateway.admin("/admin/state").getJSONObject("result");
        JSONObject sub = state.getJSONObject("submissions").getJSONObject("1");
        assertTrue(sub.getBoolean("done"));
        assertEquals(sub.getInt("size"), sub.getInt("received"));
        assertTrue(sub.getInt("size") > 76800);
        // The chunk count is size divided by 76800, rounded up; for example, a size of 200000
        // gives 276799 / 76800 = 3 chunks.
        assertEquals((sub.getInt("size") + 76799) / 76800, sub.getInt("chunks"));
        JSONObject uploaded = state.getJSONObject("latest").getJSONObject("V-3").getJSONObject("checklist");
        assertEquals("<133336 Base64 chars>", uploaded.getJSONArray("photos").getString(0));
        // "AQID" is the standard Base64 form of the bytes 1, 2, 3 sent in submitSigned; trim
        // ignores surrounding whitespace.
        assertEquals("AQID", uploaded.getString("signature_base_manager").trim());
        assertEquals("checkout", state.getJSONArray("mails").getJSONObject(0).getString("phase"));
        assertEquals("1", state.getJSONArray("mails").getJSONObject(0).getString("submission_id"));
        // After a successful submission no local checklist or photo file remains.
        assertFalse(ctx.getFileStreamPath("checklist.json").exists());
        assertFalse(ctx.getFileStreamPath("photo.png").exists());
    }

    /**
     * Job 18 failure paths: a refused upload → dialog_submissionError, OK → HomeActivity; a refused
     * mail after a whole upload → retry/cancel, retry asks again, cancel → IntroAuthActivity (auto reset).
     */
    @Test
    public void submissionFailuresOfferHomeOrRetry() throws Exception {
        SignaturesActivity a = submitSigned(0, "no-such-session");
        waitDialog(R.string.dialog_submissionError);
        // OK on the error after a refused upload leads to HomeActivity and closes the signatures
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), started(a, HomeActivity.class).getComponent().getClassName());
        assertTrue(a.isFinishing());

        // The mail fails: the stand-in forgets the session once the upload is whole.
        Session.signIn().autoReset = true;
        SignaturesActivity b = submitSigned(0, null);
        // Waits up to 20 seconds, checking every 50 ms, until a submission reports "done":true in
        // the server state.
        long end = System.currentTimeMillis() + 20000;
        while (!Gateway.admin("/admin/state").getJSONObject("result").getJSONObject("submissions")
                .toString().contains("\"done\":true")) {
            assertTrue("upload not whole in time", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Gateway.admin("/admin/reset");
        waitDialog(R.string.dialog_submissionError);
        // The first dialog is kept so the wait below can tell when retry has raised a new one.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Gateway.until(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        waitDialog(R.string.dialog_submissionError);
        // The negative button gives up, which finishes the screen and leads to IntroAuthActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(b.isFinishing());
        assertTrue(started(b, IntroAuthActivity.class) != null);
    }
}
