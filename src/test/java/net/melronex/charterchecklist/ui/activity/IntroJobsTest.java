/*
 * Robolectric tests drive the sign-in screens through their views: keypad buttons are clicked,
 * Submit sends the request, and Gateway.until waits for the asynchronous reply before alerts,
 * started activities and the fields of CheckinClient's singleton are checked. setUp resets the
 * client to Session.DEVICE before each test, and tests that need another device state call
 * Session.freshClient again with null or their own device id. The gateway's stored state is read
 * back through ScreenSupport.state to confirm what the requests wrote, such as registered devices
 * and contact requests.
 */
package net.melronex.charterchecklist.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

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

import java.util.concurrent.atomic.AtomicReference;

import static net.melronex.charterchecklist.ui.activity.ScreenSupport.byText;
import static net.melronex.charterchecklist.ui.activity.ScreenSupport.invoke;
import static net.melronex.charterchecklist.ui.activity.ScreenSupport.latest;
import static net.melronex.charterchecklist.ui.activity.ScreenSupport.message;
import static net.melronex.charterchecklist.ui.activity.ScreenSupport.press;
import static net.melronex.charterchecklist.ui.activity.ScreenSupport.settle;
import static net.melronex.charterchecklist.ui.activity.ScreenSupport.state;
import static net.melronex.charterchecklist.ui.activity.ScreenSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroJobsTest {

    @Before
    public void setUp() throws Exception {
        // Resetting before every test keeps fields set by one test, such as userUid, password or
        // vehicles, from carrying into the next one.
        Session.freshClient(Session.DEVICE);
    }

    /**
     * Clicks keypad buttons by view id in the given order; each digit key appends to the field and
     * intro_cid_del removes the last character, as the text checks below show.
     */
    private static void type(android.app.Activity a, int... keys) {
        for (int k : keys) a.findViewById(k).performClick();
    }

    /**
     * Class name of the activity that a was last asked to start; if it started none,
     * getNextStartedActivity returns null and the call throws, which fails the test.
     */
    private static String started(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Job 2: the keypad code goes out with authenticate and opens IntroAuthActivity; an empty code gets the fill-form alert, an unknown code the gateway's error. */
    @Test
    public void companyCodeSignIn() throws Exception {
        // setup() runs create, start and resume, so the action bar title and the keypad can be
        // checked at once.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(intro.getString(R.string.title_intro), text(intro, R.id.action_bar_title));
        View submit = intro.findViewById(R.id.intro_submit), progress = intro.findViewById(R.id.intro_progressBar);

        // With nothing typed, Submit is refused on the screen itself: the fill-form alert appears
        // and the progress overlay stays hidden, so no request went out.
        submit.performClick();
        assertEquals(intro.getString(R.string.signatures_fillForm), message(latest()));
        assertEquals(View.GONE, progress.getVisibility());

        // 9, 9, then delete leaves "9"; the 0 key has no id and is found by its label, making
        // "90".
        type(intro, R.id.intro_cid_9, R.id.intro_cid_9, R.id.intro_cid_del);
        byText(intro.findViewById(R.id.intro_holder), R.string.ui_key_0).performClick();
        assertEquals("90", text(intro, R.id.intro_cid));
        submit.performClick();
        // The overlay is hidden once the reply has been handled, so waiting for GONE puts the
        // alert check after the gateway's error has arrived.
        Gateway.until(() -> progress.getVisibility() == View.GONE);
        assertEquals("Unknown company code", message(latest()));
        // A rejected code keeps the intro open for another try.
        assertFalse(intro.isFinishing());

        // Two deletes clear "90" before the accepted company code is typed.
        type(intro, R.id.intro_cid_del, R.id.intro_cid_del, R.id.intro_cid_4, R.id.intro_cid_7, R.id.intro_cid_1, R.id.intro_cid_1);
        submit.performClick();
        // Success finishes the intro, so once isFinishing holds, the next activity has been
        // started and the client fields are already set.
        Gateway.until(intro::isFinishing);
        assertEquals(IntroAuthActivity.class.getName(), started(intro));
        // userUid comes from the gateway's reply for this code; the same value is later stored as
        // the registered device's user_uid.
        assertEquals("U-100", CheckinClient.getInstance().userUid);
        assertTrue(CheckinClient.isDefaultApp);
    }

    /** Job 3: an auth error offers to register the device; Cancel leaves the keypad usable; the device code is shown, the operator approves it, IntroActivity starts again and the company code then signs in. */
    @Test
    public void deviceRegistrationCompletesOnceApproved() throws Exception {
        // A null device leaves the client unregistered, so authenticate gets the not-registered
        // error and authError is set.
        Session.freshClient(null);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        type(intro, R.id.intro_cid_4, R.id.intro_cid_7, R.id.intro_cid_1, R.id.intro_cid_1);
        View submit = intro.findViewById(R.id.intro_submit), progress = intro.findViewById(R.id.intro_progressBar);
        submit.performClick();
        Gateway.until(() -> "This device is not registered".equals(message(latest())));
        assertTrue(CheckinClient.getInstance().authError);

        // Cancel leaves the screen usable: the overlay is gone and Submit sends a new request.
        AlertDialog offer = latest();
        // The negative button is Cancel on the offer to register.
        press(offer, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.GONE, progress.getVisibility());
        submit.performClick();
        // Checking latest() != offer makes the wait end only on the alert from the second request,
        // not on the cancelled one that would otherwise still be latest.
        Gateway.until(() -> latest() != offer && "This device is not registered".equals(message(latest())));
        assertEquals(View.GONE, progress.getVisibility());

        // Accepting the offer registers the device; the first stored device has uid 1, which the
        // dialog shows padded to four digits as "0001".
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        String code = intro.getString(R.string.base_deviceCode, "0001");
        Gateway.until(() -> code.equals(message(latest())));
        AlertDialog codeDialog = latest();
        // The new device is stored under its uid, bound to this client's udid and to the user of
        // the company code.
        JSONObject device = state().getJSONObject("devices").getJSONObject("1");
        assertEquals(CheckinClient.getInstance().udid, device.getString("udid"));
        assertEquals("U-100", device.getString("user_uid"));
        assertFalse(intro.isFinishing());

        // Approval is noticed only on the client's next poll; then the code dialog closes and the
        // intro starts itself again.
        Gateway.admin("/admin/approve?uid=1");
        Gateway.until(intro::isFinishing, 20);
        assertFalse(codeDialog.isShowing());
        Intent again = shadowOf(intro).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), again.getComponent().getClassName());

        // The second intro is built from the captured Intent, so it gets the same extras and flags
        // as the restart.
        IntroActivity second = Robolectric.buildActivity(IntroActivity.class, again).setup().get();
        type(second, R.id.intro_cid_4, R.id.intro_cid_7, R.id.intro_cid_1, R.id.intro_cid_1);
        second.findViewById(R.id.intro_submit).performClick();
        // Now that the device is approved, the same company code goes through to
        // IntroAuthActivity.
        Gateway.until(second::isFinishing);
        assertEquals(IntroAuthActivity.class.getName(), started(second));
    }

    /** Job 3, expiry: a code the operator never approves; CheckinClient's polling entered at its last check (delay 29, instead of 60 s) ends with dialog_deviceRegisterExpired, which BaseActivity shows in place of the device code; after its OK the intro overlay is gone. */
    @Test
    public void deviceRegistrationExpires() throws Exception {
        // This device id is never approved, so the polling can only end by expiry.
        CheckinClient client = Session.freshClient("device-never-approved");
        // Registers the device directly through the gateway and pads its numeric uid to four
        // digits, e.g. 7 becomes "0007", the form the code dialog shows.
        String uid = String.format("%04d", Gateway.admin("/gateway.php?cmd=register&uuid=U-100&udid=device-never-approved")
                .getJSONObject("result").getJSONObject("user_device").getInt("uid"));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        type(intro, R.id.intro_cid_4, R.id.intro_cid_7, R.id.intro_cid_1, R.id.intro_cid_1);
        intro.findViewById(R.id.intro_submit).performClick();
        Gateway.until(() -> "This device is not registered".equals(message(latest())));
        // registerDevice's steps without its register request: the progress dialog, then the code
        java.lang.reflect.Field dialog = BaseActivity.class.getDeclaredField("registerDialog");
        dialog.setAccessible(true);
        dialog.set(intro, android.app.ProgressDialog.show(intro, null, intro.getString(R.string.base_registering)));
        // A null error makes onDeviceCode show the code dialog for uid.
        invoke(intro, BaseActivity.class, "onDeviceCode", null, uid);
        AlertDialog codeDialog = latest();
        assertEquals(intro.getString(R.string.base_deviceCode, uid), message(codeDialog));

        AtomicReference<Boolean> ok = new AtomicReference<>();
        // Like the activity's own callback, this runs on the UI thread, records the result for the
        // wait below and then hands it on to onDeviceRegistered.
        CheckinClient.ResultCallback<Boolean> done = (err, val) -> intro.runOnUiThread(() -> {
            ok.set(val);
            invoke(intro, BaseActivity.class, "onDeviceRegistered", err, val);
        });
        invoke(client, CheckinClient.class, "pollRegisterCheck", intro, uid, 29, done);
        Gateway.until(() -> ok.get() != null);
        // false is the expiry result; onDeviceRegistered closes the code dialog and shows the
        // expired alert instead.
        assertFalse(ok.get());
        assertFalse(codeDialog.isShowing());
        assertEquals(intro.getString(R.string.dialog_deviceRegisterExpired), message(latest()));
        assertFalse(intro.isFinishing());
        // Dismissing the expired alert must also clear the overlay left over from the first
        // submit.
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, intro.findViewById(R.id.intro_progressBar).getVisibility());
    }

    /** Job 4: the tutorial slides up, steps forward and back through six pages; the contact form alerts on a missing field and a bad email, then sends contact_request, which the gateway stores, and the panel closes. */
    @Test
    public void tutorialAndContactForm() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        View holder = intro.findViewById(R.id.intro_tutorial_holder);
        ViewPager pager = intro.findViewById(R.id.intro_tutorial);
        View back = intro.findViewById(R.id.intro_tutorial_back), forward = intro.findViewById(R.id.intro_tutorial_forward);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.getLayoutParams();
        // While closed, the tutorial panel is parked by a positive top margin; opening slides it
        // to 0 and closing returns it to this value.
        int parked = params.topMargin;
        assertTrue(parked > 0);

        byText(intro.findViewById(R.id.intro_holder), R.string.ui_intro_help).performClick();
        // settle runs the slide animation to its end before the margin is read.
        settle();
        assertEquals(0, params.topMargin);
        assertEquals(View.GONE, back.getVisibility());
        // Six clicks from page 0 would go past the last page; ending on index 5, with forward
        // hidden there, shows the pager stops at the last page.
        for (int k = 0; k < 6; k++) forward.performClick();
        assertEquals(5, pager.getCurrentItem());
        assertEquals(View.GONE, forward.getVisibility());
        back.performClick();
        assertEquals(4, pager.getCurrentItem());
        assertEquals(View.VISIBLE, forward.getVisibility());
        // Back on the last page before the form fields inside the pager are filled.
        forward.performClick();

        int[] ids = {R.id.contact_name, R.id.contact_city, R.id.contact_email, R.id.contact_text};
        // The email is left empty first so that the missing-field alert comes up.
        String[] values = {"Ana Kovac", "Split", "", "Please call me."};
        for (int k = 0; k < ids.length; k++) ((EditText) pager.findViewById(ids[k])).setText(values[k]);
        View send = byText(pager, R.string.ui_contact_send);
        send.performClick();
        assertEquals(intro.getString(R.string.contact_completeForm), message(latest()));
        ((EditText) pager.findViewById(R.id.contact_email)).setText("ana.example.com");
        send.performClick();
        assertEquals(intro.getString(R.string.contact_invalidEmail), message(latest()));
        // Neither rejected attempt reached the gateway, since no contact request is stored yet.
        assertEquals(0, state().getJSONArray("contact_requests").length());

        ((EditText) pager.findViewById(R.id.contact_email)).setText("ana@example.com");
        send.performClick();
        // The form clears its fields only after a successful send, so an empty name marks the
        // reply as handled.
        Gateway.until(() -> text(pager, R.id.contact_name).isEmpty());
        JSONObject stored = state().getJSONArray("contact_requests").getJSONObject(0);
        JSONObject request = stored.getJSONObject("request");
        assertEquals("Ana Kovac", request.getString("name"));
        assertEquals("Split", request.getString("city"));
        assertEquals("ana@example.com", request.getString("email"));
        // No phone field is filled, so phone is sent as an empty string.
        assertEquals("", request.getString("phone"));
        assertEquals("Please call me.", request.getString("text"));
        // The stored request is tagged with the app's name.
        assertEquals(intro.getString(R.string.app_name), stored.getString("app"));
        // After the send, the panel slides back to its parked margin.
        settle();
        assertEquals(parked, params.topMargin);
    }

    /** Job 5: the manager password (auth with password) stores manager, vehicles and auto-reset and opens HomeActivity; an empty password gets the fill-form alert, a wrong one the gateway's error. */
    @Test
    public void managerPassword() throws Exception {
        // IntroAuthActivity needs a device id on the client, so one is set directly instead of
        // going through registration.
        CheckinClient.getInstance().udid = "stub-device-0001";
        IntroAuthActivity auth = Robolectric.buildActivity(IntroAuthActivity.class).setup().get();
        assertEquals(auth.getString(R.string.title_introAuth), text(auth, R.id.action_bar_title));
        View submit = auth.findViewById(R.id.intro_submit), progress = auth.findViewById(R.id.intro_progressBar);

        // An empty password is refused on the screen with the same fill-form alert as the company
        // code.
        submit.performClick();
        assertEquals(auth.getString(R.string.signatures_fillForm), message(latest()));
        type(auth, R.id.intro_cid_1, R.id.intro_cid_3, R.id.intro_cid_5, R.id.intro_cid_8);
        submit.performClick();
        Gateway.until(() -> progress.getVisibility() == View.GONE);
        assertEquals("Wrong password", message(latest()));
        // A rejected password is not kept on the client.
        assertNull(CheckinClient.getInstance().password);

        // Four deletes clear the wrong password before the right one is typed.
        type(auth, R.id.intro_cid_del, R.id.intro_cid_del, R.id.intro_cid_del, R.id.intro_cid_del,
                R.id.intro_cid_2, R.id.intro_cid_4, R.id.intro_cid_6, R.id.intro_cid_8);
        submit.performClick();
        // Success finishes the screen after the reply's manager name, password, auto-reset flag
        // and vehicles are stored on the client.
        Gateway.until(auth::isFinishing);
        assertEquals(HomeActivity.class.getName(), started(auth));
        CheckinClient c = CheckinClient.getInstance();
        assertEquals("Anna Berg", c.managerName);
        assertEquals("2468", c.password);
        assertTrue(c.autoReset);
        assertEquals(3, c.vehicles.size());
        assertEquals("ST-303", c.vehicles.get(2).licensePlate);
    }
}
