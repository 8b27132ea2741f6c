/*
 * Checks the app's entry path: the package's launch intent resolves to HomeActivity, which starts
 * IntroActivity during setup when no session exists, and IntroActivity can then be built and set
 * up.
 */
package net.melronex.charterchecklist;

import android.content.Intent;

import net.melronex.charterchecklist.ui.activity.HomeActivity;
import net.melronex.charterchecklist.ui.activity.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Job 1: the launcher from the manifest is HomeActivity; without a session it sends the user to IntroActivity. */
    @Test
    public void launcherWithoutSessionOpensIntro() throws Exception {
        // The intent comes from the package manager, so the next assertion checks the manifest's
        // launcher declaration, not a hard-coded class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // No sign-in happens in this test, so the activity HomeActivity starts during setup must
        // be the intro.
        assertEquals(IntroActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(IntroActivity.class).setup();
    }
}
