/*
 * Checks that every android:onClick in each screen's inflated layout resolves: it walks the view
 * tree of a set-up activity, reads the method name of each view's declared click listener by
 * reflection, and requires a public method of that name taking a View on the activity's class. The
 * names found must equal the set given for the screen, so adding or removing an attribute fails
 * the test until the list is updated. Each wired view on screen is then clicked once, with the
 * main looper drained after every click. Session prepares the sign-in, check-out or check-in state
 * each screen needs before it is built.
 */
package net.melronex.charterchecklist.ui.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import net.melronex.charterchecklist.R;
import net.melronex.charterchecklist.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import app.checklist.Checklist.OperationType;

import static org.junit.Assert.assertEquals;

/** For every screen: every layout inflates and every android:onClick names a handler of its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class OnClickWiringTest {

    /**
     * Each screen of jobs 11-17 starts with a real check-out checklist; every view wired with
     * android:onClick names a public on...(View) method of its activity, and each one on screen is clicked once
     * without an error (hidden ones are clicked by the job tests).
     */
    @Test
    public void everyXmlOnClickResolvesAndClicks() throws Exception {
        // The checklist screens need a signed-in client and an open check-out before
        // ChecklistJobsTest.open builds the checklist activity.
        Session.signIn();
        Session.checkOut("ST-101", OperationType.RENTAL, "WO-1001", "C-2024-0815");
        ChecklistActivity checklist = ChecklistJobsTest.open();
        // The handler lists are turned into a TreeSet in checkScreen, so their order does not
        // matter.
        checkScreen(checklist, "onBackClick", "onDamageSheetDeleteClick", "onDismissPopup", "onImageCloseClick", "onListClick", "onNextClick");
        checkScreen(Robolectric.buildActivity(ChecklistPhotosActivity.class).setup().get(),
                "onBackClick", "onDeleteClick", "onDismissPopup", "onListClick", "onNextClick", "onPhotoShutterClick");
        checkScreen(Robolectric.buildActivity(TermsActivity.class).setup().get(), "onBackClick", "onNextClick");
        checkScreen(Robolectric.buildActivity(AuthActivity.class).setup().get(), "onBackClick", "onNextClick");
        checkScreen(Robolectric.buildActivity(SignaturesActivity.class).setup().get(), "onBackClick", "onNextClick", "onPrivacyClick",
                "onSignatureClick", "onTick1NoClick", "onTick1YesClick", "onTick2NoClick", "onTick2YesClick", "onTick3NoClick",
                "onTick3YesClick", "onTick4NoClick", "onTick4YesClick", "onTick5NoClick", "onTick5YesClick");
        checkScreen(Robolectric.buildActivity(SignatureActivity.class).setup().get(), "onCancelClick", "onSubmitClick");
    }

    /**
     * The other screens: sign-in, home, vehicles, damage report, summary, text and confirmation;
     * every android:onClick names a handler of its screen and each one on screen clicks without an error.
     */
    @Test
    public void otherScreensOnClickResolvesAndClicks() throws Exception {
        // The intro screens come before sign-in, so only a device is set.
        Session.freshClient(Session.DEVICE);
        checkScreen(Robolectric.buildActivity(IntroActivity.class).setup().get(),
                "onButtonClick", "onSubmitClick", "onTutorialBackClick", "onTutorialForwardClick", "openTutorial");
        checkScreen(Robolectric.buildActivity(IntroAuthActivity.class).setup().get(), "onButtonClick", "onSubmitClick");
        // Home needs a signed-in client whose manager password has been accepted.
        Session.signIn();
        Session.managerPassword(Session.PASSWORD);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home adds its check-out holder only after a reply; without this wait its handlers would
        // be missing from the set.
        net.melronex.charterchecklist.Gateway.until(() -> home.findViewById(R.id.home_checkoutBaseHolder) != null);
        checkScreen(home, "onButtonClick", "onCheckInClick", "onCheckOutClick", "onChecklistConfirmCancel",
                "onChecklistConfirmSubmit", "onContractCancelClick", "onContractClick", "onContractSubmitClick",
                "onPlateClick", "onPlateSubmitClick", "onSelectBase", "onSelectOperation", "onSelectVehicle", "onSubmitClick",
                "onSyncClick", "onVehicleNotPresentClick");
        checkScreen(Robolectric.buildActivity(VehiclesActivity.class).setup().get(), "onBackClick");
        // The damage report and its summary read an open check-in.
        Session.checkIn("ST-202", "WO-1002");
        checkScreen(Robolectric.buildActivity(DamageReportActivity.class).setup().get(),
                "onBackClick", "onListClick", "onNextClick", "onReportInsertClick");
        checkScreen(Robolectric.buildActivity(DamageReportSummaryActivity.class).setup().get(),
                "onBackClick", "onSignatureClick", "onSubmitClick", "onTermsClick");
        // TextActivity closes without its title and text extras, so both are given.
        checkScreen(Robolectric.buildActivity(TextActivity.class, new android.content.Intent()
                .putExtra("title", "Terms").putExtra("text", "Text")).setup().get(), "onBackClick");
        checkScreen(Robolectric.buildActivity(ConfirmationActivity.class).setup().get(), "onCloseClick");
    }

    /**
     * Draining the looper first lets views added after setup join the tree; reflection errors
     * propagate as test failures.
     */
    private static void checkScreen(Activity a, String... handlers) throws Exception {
        ChecklistJobsTest.idle();
        List<View> wired = new ArrayList<>();
        // Starting from the decor view also covers the action bar, not only the content layout.
        collect(a.getWindow().getDecorView(), wired);
        TreeSet<String> names = new TreeSet<>();
        for (View v : wired) {
            String name = handler(v);
            names.add(name);
            // getMethod finds only public methods, inherited ones included; a name with no public
            // (View) method throws NoSuchMethodException.
            a.getClass().getMethod(name, View.class);
        }
        // Comparing sets lets several views share one handler, and the screen's class name labels
        // any mismatch.
        assertEquals(a.getClass().getSimpleName(), new TreeSet<>(Arrays.asList(handlers)), names);
        // Hidden views are checked for a handler but not clicked.
        for (View v : wired) if (v.isShown()) {
            v.performClick();
            // Draining after each click runs the work the handler posted before the next view is
            // clicked.
            ChecklistJobsTest.idle();
        }
    }

    /**
     * Depth-first, parent before its children, over the whole tree.
     */
    private static void collect(View v, List<View> wired) throws Exception {
        if (handler(v) != null) wired.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), wired);
    }

    /** The method name of an android:onClick listener (framework's or AppCompat's DeclaredOnClickListener), else null. */
    private static String handler(View v) throws Exception {
        // mListenerInfo is null when no listener of any kind was ever set on the view.
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(v);
        if (listeners == null) return null;
        Field click = listeners.getClass().getDeclaredField("mOnClickListener");
        click.setAccessible(true);
        Object listener = click.get(listeners);
        // Only a listener class whose name ends in DeclaredOnClickListener comes from
        // android:onClick; a listener set in code yields null and is left out.
        if (listener == null || !listener.getClass().getName().endsWith("DeclaredOnClickListener")) return null;
        Field name = listener.getClass().getDeclaredField("mMethodName");
        name.setAccessible(true);
        return (String) name.get(listener);
    }
}
