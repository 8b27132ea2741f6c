/*
 * Tests the text and confirmation pages and the library calls beneath them: the download cache,
 * image loading into a view, the checklist model and the bitmap loader, each starting from the
 * signed-in session created in setUp. Asynchronous work is awaited with Gateway.until on values
 * that the callbacks fill in. The activities a page starts are read from Robolectric's record of
 * started activities.
 */
package net.melronex.charterchecklist.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import app.checklist.Checklist;
import app.checklist.DamageType;
import app.checklist.api.CheckinClient;
import app.image.ImageLoader;
import app.net.WebsiteConnector;

import net.melronex.appcore.ui.view.LoadingImageView;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PagesJobsTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // The application context supplies the strings and the app's private files used below.
        ctx = RuntimeEnvironment.getApplication();
        Session.signIn();
    }

    /** Job 21: TextActivity shows the "title" and "text" extras; without them it closes. */
    @Test
    public void textPageShowsExtrasOrCloses() {
        // The text extra is HTML: the bold tags are dropped and the newline kept, so the view
        // reads "One\nTwo".
        Intent i = new Intent(ctx, TextActivity.class).putExtra("title", "Terms").putExtra("text", "<b>One</b>\nTwo");
        TextActivity t = Robolectric.buildActivity(TextActivity.class, i).setup().get();
        assertEquals("Terms", ((TextView) t.findViewById(R.id.title)).getText().toString());
        assertEquals("One\nTwo", ((TextView) t.findViewById(R.id.text)).getText().toString());
        assertFalse(t.isFinishing());

        // Without a title the activity finishes during setup.
        i = new Intent(ctx, TextActivity.class).putExtra("text", "only text");
        assertTrue(Robolectric.buildActivity(TextActivity.class, i).setup().get().isFinishing());
    }

    /** Job 22: ConfirmationActivity's check-out and check-in texts; close → HomeActivity, or IntroAuthActivity with auto reset. */
    @Test
    public void confirmationTextsAndClose() throws Exception {
        // A maintenance check-out, with no work order and no contract.
        Session.checkOut("ST-303", Checklist.OperationType.MAINTENANCE, null, null);
        ConfirmationActivity c = Robolectric.buildActivity(ConfirmationActivity.class).setup().get();
        assertEquals(ctx.getString(R.string.confirmation_checkoutTitle),
                ((TextView) c.findViewById(R.id.confirmation_title)).getText().toString());
        c.onCloseClick(null);
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK starts home on a new task, so the finished flow is not left on the back
        // stack.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(c.isFinishing());

        // With autoReset set, closing after a check-in leads to IntroAuthActivity instead of home.
        Session.checkIn("ST-303", null);
        CheckinClient.getInstance().autoReset = true;
        c = Robolectric.buildActivity(ConfirmationActivity.class).setup().get();
        assertEquals(ctx.getString(R.string.confirmation_checkinBye),
                ((TextView) c.findViewById(R.id.confirmation_bye)).getText().toString());
        // Back leads to the same next screen as close.
        c.onBackPressed();
        assertEquals(IntroAuthActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Job 23: a download is cached by URL and date (a newer date fetches again); a URL loads into a
     * LoadingImageView; the gateway's checklist is read into the model classes and written back.
     */
    @Test
    public void libraryCallsCacheLoadAndModel() throws Exception {
        String url = Gateway.URL + "/files/cat-deck.png";
        // An old date makes an existing cached copy count as current.
        Date old = WebsiteConnector.dateFormat.parse("2024-03-01 08:00:00");
        // The list is synchronized because the callbacks may append from another thread while the
        // test thread reads its size.
        List<String> events = java.util.Collections.synchronizedList(new ArrayList<>());
        WebsiteConnector.DownloadCallback cb = new WebsiteConnector.DownloadCallback() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onComplete(String error, String file) { events.add(error + ":" + file); }
        };
        WebsiteConnector.getInstance().startDownload(ctx, url, old, cb);
        // The first download gives two events, start and then complete.
        Gateway.until(() -> events.size() == 2);
        // onComplete records error + ":" + file, so a null error gives the prefix "null:", which
        // is cut off to leave the cache file name.
        String file = events.get(1).substring("null:".length());
        assertTrue(file.startsWith("cache-") && ctx.getFileStreamPath(file).length() > 0);
        // The same URL and date give only one event, a complete with the same file, so no new
        // fetch was started.
        WebsiteConnector.getInstance().startDownload(ctx, url, old, cb);
        Gateway.until(() -> events.size() == 3);
        assertEquals("null:" + file, events.get(2));
        // A date an hour in the future is newer than the cache, so start fires again and the file
        // is fetched, adding events 3 and 4.
        WebsiteConnector.getInstance().startDownload(ctx, url, new Date(System.currentTimeMillis() + 3600000), cb);
        Gateway.until(() -> events.size() == 5);
        assertEquals("start", events.get(3));

        LoadingImageView view = new LoadingImageView(ctx, null);
        String[] loaded = new String[1];
        view.loadImage(Gateway.URL + "/files/sail-front.png", old, new WebsiteConnector.DownloadCallback() {
            @Override public void onStart() {}
            @Override public void onComplete(String error, String f) { loaded[0] = error + ":" + f; }
        });
        Gateway.until(() -> loaded[0] != null);
        // Passing loaded[0] as the message shows the actual callback result if the check fails.
        assertTrue(loaded[0], loaded[0].startsWith("null:cache-"));
        assertNotNull(view.getDrawable());
        assertEquals(Gateway.URL + "/files/sail-front.png", view.getImageUrl());

        // Reads the gateway's check-in checklist into the model classes.
        Checklist cl = Session.checkIn("ST-101", null);
        assertEquals(Gateway.URL + "/files/sail-front.png", cl.vehicle.vehicleType.frontImageUrl);
        assertEquals("B-1", cl.base.uid);
        assertEquals("[Torn, Worn, Good]", java.util.Arrays.toString(DamageReportJobsTest.item(cl, "I-103").options));
        assertEquals("{de=Anker und Kette, fr=Ancre et chaine, it=Ancora e catena}",
                String.valueOf(DamageReportJobsTest.item(cl, "I-101").translationMap));
        for (DamageType dt : cl.damageItemTypes.values()) assertNotNull(dt.name, dt.image);
        assertEquals(2, cl.damageReportClasses.get(0).items.size());
        // toJson writes the model back; a check-in has no check-out operation, and its damage
        // report is absent or null.
        JSONObject out = cl.toJson();
        assertEquals("VT-SAIL", out.getJSONObject("vehicle").getJSONObject("vehicle_type").getString("uid"));
        assertEquals(8, out.getJSONArray("categories").getJSONObject(0).getJSONArray("groups").getJSONObject(0)
                .getJSONArray("items").getJSONObject(1).getInt("max_value"));
        assertFalse(out.has("checkout_operation"));
        assertNull(out.optJSONObject("damage_report"));
    }

    /** Job 23 rule: ImageLoader closes the files it decodes; a hundred loads leave no descriptors open. */
    @Test
    public void imageLoaderClosesItsFiles() throws Exception {
        try (FileOutputStream out = ctx.openFileOutput("icon.png", Context.MODE_PRIVATE)) {
            // Writes a 40×20 PNG into the app's files so the loader has something to decode.
            ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        // /proc/self/fd lists the process's open descriptors; counting it before and after the
        // loads shows whether any are left open.
        int open = new File("/proc/self/fd").list().length;
        for (int k = 0; k < 100; k++) ImageLoader.getInstance().loadScaledBitmap(ctx, "icon.png", 20);
        // One leaked descriptor per load would add about 100; a margin under 20 allows for
        // unrelated descriptors opened meanwhile.
        assertTrue(new File("/proc/self/fd").list().length - open < 20);
    }
}
