package app.checklist.api;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import app.checklist.Checklist;
import app.net.WebsiteConnector;

import com.sun.net.httpserver.HttpServer;

import net.melronex.charterchecklist.Gateway;
import net.melronex.charterchecklist.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClientRulesTest {
    private Context ctx;
    private CheckinClient client;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        client = Session.signIn();
    }

    @After
    public void tearDown() throws Exception {
        // Only fakeGateway sets server, and JUnit makes a new instance per test, so tests that
        // never call it leave it null.
        if (server != null) server.stop(0);
        // Clears the override so later tests do not keep addressing this test's stopped server.
        baseUrl(null);
    }

    private static void baseUrl(String url) throws Exception {
        // baseUrl is a private field of the connector singleton and is set through reflection; a
        // renamed field makes getDeclaredField throw NoSuchFieldException.
        Field f = WebsiteConnector.class.getDeclaredField("baseUrl");
        f.setAccessible(true);
        f.set(WebsiteConnector.getInstance(), url);
    }

    /** Registration: register → the device uid zero-padded → register_check polls until the operator approves. */
    @Test
    public void registrationPollsUntilApproved() throws Exception {
        client.udid = "new-device";
        WebsiteConnector.getInstance().setUuid("U-100");
        String[] code = new String[1];
        Boolean[] approved = new Boolean[1];
        // The first callback gets the uid handed out by register; the second fires once
        // register_check reports an outcome, so approved stays null until then.
        client.register(ctx, (err, uid) -> code[0] = err + ":" + uid, (err, ok) -> approved[0] = err == null && ok);
        Gateway.until(() -> code[0] != null);
        // An error of null and uid 1 padded to four digits give "null:0001".
        assertEquals("null:0001", code[0]);
        Thread.sleep(2600);
        // After 2.6 s nothing may be approved, because the operator has not acted yet.
        assertNull(approved[0]);
        // The approve call answers with the approved device, which must carry the udid set above.
        JSONObject device = Gateway.admin("/admin/approve?uid=1").getJSONObject("result").getJSONObject("user_device");
        assertEquals("new-device", device.getString("udid"));
        Gateway.until(() -> approved[0] != null);
        assertTrue(approved[0]);
    }

    /** saveChecklistJson replaces each photo placeholder, in order, with that photo's Base64 and deletes the photo files. */
    @Test
    public void saveChecklistJsonFillsPhotoPlaceholders() throws Exception {
        Checklist cl = Session.checkIn("ST-303", null);
        cl.photos.add(Session.photo("photo-a.png", 30001, 2));
        cl.photos.add(Session.photo("photo-b.png", 5, 3));
        String[] saved = new String[1];
        client.saveChecklistJson(ctx, cl, (err, file) -> saved[0] = err + ":" + file);
        Gateway.until(() -> saved[0] != null);
        assertEquals("null:checklist.json", saved[0]);
        JSONObject json;
        try (FileInputStream in = ctx.openFileInput("checklist.json")) {
            json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The same sizes and seeds as the photo calls regenerate the exact bytes, since
        // java.util.Random is deterministic per seed.
        byte[] a = new byte[30001];
        new Random(2).nextBytes(a);
        byte[] b = new byte[5];
        new Random(3).nextBytes(b);
        // Placeholders are filled in the order the photos were added: index 0 is photo-a, index 1
        // photo-b.
        assertArrayEquals(a, Base64.decode(json.getJSONArray("photos").getString(0), Base64.DEFAULT));
        assertArrayEquals(b, Base64.decode(json.getJSONArray("photos").getString(1), Base64.DEFAULT));
        assertFalse(ctx.getFileStreamPath("photo-a.png").exists());
        assertFalse(ctx.getFileStreamPath("photo-b.png").exists());
    }

    /**
     * Each upload request as "offset/done", with "!" appended when the fake gateway refused it.
     */
    private final List<String> uploads = new ArrayList<>();
    /**
     * Concatenated data of every accepted chunk, which the test parses back into the checklist
     * JSON.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * The refusal rule read by the handler on every request; the test switches it between uploads.
     */
    private String mode = "once";

    /**
     * A gateway of this test that refuses chunks as mode says: "once" (the chunk at 76800 once), "always", "auth"
     * ("none": no refusal); "closed" refuses the submission itself.
     */
    private void fakeGateway() throws Exception {
        // Port 0 lets the OS pick a free port, read back when the base URL is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            Map<String, String> p = new HashMap<>();
            // Body and query string are parsed together; a null query appends "&null", which has
            // no '=' and is skipped.
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "&" + x.getRequestURI().getRawQuery();
            // Each pair splits at the first '=' only, so Base64 padding in data stays in the
            // value.
            for (String kv : body.split("&"))
                if (kv.contains("=")) p.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
            String answer;
            // Any command other than checklist_upload is answered as the submission itself.
            if (!"checklist_upload".equals(p.get("cmd"))) {
                answer = mode.equals("closed") ? "{\"success\":false,\"error\":\"closed\"}"
                        : "{\"success\":true,\"result\":{\"submission_id\":\"S1\"}}";
            } else {
                String key = p.get("offset") + "/" + p.get("done");
                // In "once" mode a chunk at 76800 is refused only while its refused entry is not
                // yet recorded: the first try adds "76800/0!", so the resend passes.
                boolean refuse = mode.equals("always") || mode.equals("auth") || mode.equals("once") && key.startsWith("76800/") && !uploads.contains(key + "!");
                uploads.add(key + (refuse ? "!" : ""));
                if (refuse) {
                    // auth_error is true only in "auth" mode; the error text is always busy.
                    answer = "{\"success\":false,\"error\":\"busy\",\"auth_error\":" + mode.equals("auth") + "}";
                } else {
                    byte[] data = Base64.decode(p.get("data"), Base64.DEFAULT);
                    received.write(data, 0, data.length);
                    // Only the two entries with an amount count, a number and a numeric string:
                    // 120.0 + 35.5 = 155.5, the value expected with S1.
                    answer = "{\"success\":true,\"result\":{\"client_reservation_penalty\":"
                            + "[{\"amount\":120.0},{\"amount\":\"35.5\"},\"x\",null,{\"reason\":\"no amount\"}]}}";
                }
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, out.length);
            try (OutputStream os = x.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        baseUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private String upload(Checklist cl, List<Double> progress) throws InterruptedException {
        String[] result = new String[1];
        // The result reads "error:first=second" from the Pair, or "error:null" when no Pair
        // arrives.
        client.uploadChecklist(ctx, cl, (e, p) -> progress.add(p), (e, r) -> result[0] = e + ":" + (r == null ? null : r.first + "=" + r.second));
        Gateway.until(() -> result[0] != null, 20);
        return result[0];
    }

    /**
     * Chunked upload: 76800-byte chunks at their offsets, done=1 on the last only, a refused chunk is
     * resent at the same offset, the penalty is the sum of the entries' amounts; five refusals in a
     * row end with the error, an auth_error at once.
     */
    @Test
    public void chunkedUploadOffsetsRetriesAndPenalty() throws Exception {
        Checklist cl = Session.checkIn("ST-303", null);
        // 120000 bytes encode to 160000 Base64 characters (120000 / 3 × 4), so the saved file
        // spans three 76800-byte chunks.
        cl.photos.add(Session.photo("photo-c.png", 120000, 4));
        fakeGateway();
        List<Double> progress = new ArrayList<>();
        assertEquals("null:S1=155.5", upload(cl, progress));
        // The offsets are 0, 76800 and 153600, the refused chunk is resent at the same offset, and
        // done stays 0 until the last chunk.
        assertEquals(Arrays.asList("0/0", "76800/0!", "76800/0", "153600/1"), uploads);
        int size = received.size();
        // There are three values for four requests: the refused attempt adds none, and each value
        // is an offset over the total size.
        assertEquals(Arrays.asList(0.0, 76800.0 / size, 153600.0 / size), progress);
        JSONObject json = new JSONObject(received.toString("UTF-8"));
        assertEquals(160000, json.getJSONArray("photos").getString(0).length());
        // A successful upload removes the saved checklist file.
        assertFalse(ctx.getFileStreamPath("checklist.json").exists());

        cl.photos.clear();
        mode = "always";
        uploads.clear();
        assertEquals("busy:null", upload(cl, new ArrayList<>()));
        // Without photos the file fits one chunk, so each try is "0/1"; the fifth refusal in a row
        // ends with the gateway's error and no result.
        assertEquals(Arrays.asList("0/1!", "0/1!", "0/1!", "0/1!", "0/1!"), uploads);
        // A failed upload keeps the file.
        assertTrue(ctx.getFileStreamPath("checklist.json").exists());

        mode = "auth";
        uploads.clear();
        assertEquals("busy:null", upload(cl, new ArrayList<>()));
        // An auth_error refusal is not retried: one request, and the client sets authError.
        assertEquals(1, uploads.size());
        assertTrue(client.authError);

        // A file of exactly two chunks: the second is the last and flagged done
        cl.notes = "n";
        cl.photos.add(Session.photo("photo-d.png", 3, 5));
        String[] saved = new String[1];
        client.saveChecklistJson(ctx, cl, (err, file) -> saved[0] = err + ":" + file);
        Gateway.until(() -> saved[0] != null);
        // This is the saved length minus the 4 Base64 characters of the 3-byte photo, so the file
        // without photo data.
        long base = ctx.getFileStreamPath("checklist.json").length() - 4;
        // d = 153600 - base becomes d % 4 extra note characters plus a photo of d / 4 × 3 bytes,
        // whose Base64 is d - d % 4 characters without padding. For example, base 1001 gives d
        // 152599, notes "nxxx" and a 114447-byte photo of 152596 characters, 153600 in all.
        cl.notes += "xxx".substring(0, (int) ((153600 - base) % 4));
        cl.photos.set(0, Session.photo("photo-d.png", (int) (153600 - base) / 4 * 3, 5));
        // "none" matches no refusal rule, so every chunk is accepted.
        mode = "none";
        uploads.clear();
        assertEquals("null:S1=155.5", upload(cl, new ArrayList<>()));
        assertEquals(Arrays.asList("0/0", "76800/1"), uploads);
    }

    /** A refused submission and a checklist that cannot be saved (a photo gone) reach the caller as errors. */
    @Test
    public void submissionFailuresReachTheCaller() throws Exception {
        Checklist cl = Session.checkIn("ST-303", null);
        fakeGateway();
        mode = "closed";
        // A refused submission ends the upload before any chunk is sent.
        assertEquals("closed:null", upload(cl, new ArrayList<>()));
        assertTrue(uploads.isEmpty());

        // The URI names a file that was never written.
        cl.photos.add(android.net.Uri.fromFile(ctx.getFileStreamPath("photo-gone.png")).toString());
        String failed = upload(cl, new ArrayList<>());
        // Only the shape is checked: some error, and no result.
        assertTrue(failed, failed.endsWith(":null") && !failed.startsWith("null:"));
    }
}
