package app.net;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import net.melronex.charterchecklist.Gateway;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.melronex.charterchecklist.R;

@RunWith(RobolectricTestRunner.class)
public class ConnectorRulesTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Gateway.start();
    }

    /** Runs downloadToCache and returns "start" (when it went to the network) and "error:file". */
    private List<String> download(String url, Date date) {
        List<String> events = new ArrayList<>();
        // The events are returned right after the call, so the assertions rely on both callbacks
        // having run before downloadToCache returns.
        WebsiteConnector.getInstance().downloadToCache(ctx, url, date, new WebsiteConnector.DownloadCallback() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onComplete(String error, String file) { events.add((error != null) + ":" + file); }
        });
        return events;
    }

    /**
     * Cache freshness: without a date a cached file serves for 5 hours, with a date while it is not
     * older than that date; isCacheValid also wants a non-empty file; a non-200 reply reports an error.
     */
    @Test
    public void cacheFreshness() throws Exception {
        String url = Gateway.URL + "/files/flag-de.png";
        List<String> first = download(url, null);
        assertEquals("start", first.get(0));
        // The cache file name follows "false:" in the completion entry.
        String file = first.get(1).substring("false:".length());
        File f = ctx.getFileStreamPath(file);
        // A second download finds the file fresh: only the completion arrives, with no start.
        assertEquals("[false:" + file + "]", download(url, null).toString());
        assertTrue(WebsiteConnector.getInstance().isCacheValid(ctx, url, null));

        // At 4 hours old, within the 5-hour window, the cache still serves with one event; a date
        // 5 hours back is older than the file, so it serves too.
        assertTrue(f.setLastModified(System.currentTimeMillis() - 4 * 3600000L));
        assertEquals(1, download(url, null).size());
        assertEquals(1, download(url, new Date(System.currentTimeMillis() - 5 * 3600000L)).size());
        // At 6 hours the file is stale, so download goes to the network again with two events; the
        // same happens for a date one minute ahead, since the file predates it.
        assertTrue(f.setLastModified(System.currentTimeMillis() - 6 * 3600000L));
        assertFalse(WebsiteConnector.getInstance().isCacheValid(ctx, url, null));
        assertEquals(2, download(url, null).size());
        assertEquals(2, download(url, new Date(System.currentTimeMillis() + 60000)).size());

        // A truncated file makes isCacheValid false even though it is recent; fetchContent still
        // answers with the same cache file name.
        new FileOutputStream(f).close();
        assertFalse(WebsiteConnector.getInstance().isCacheValid(ctx, url, null));
        assertEquals(file, WebsiteConnector.getInstance().fetchContent(ctx, url, null));

        List<String> missing = download(Gateway.URL + "/files/none.png", null);
        // A missing remote file reports an error yet still names a cache file, while fetchContent
        // gives null.
        assertTrue(missing.get(1), missing.get(1).startsWith("true:cache-"));
        assertNull(WebsiteConnector.getInstance().fetchContent(ctx, Gateway.URL + "/files/none.png", null));
    }

    private String[] request(String url, String cmd) throws InterruptedException {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", cmd);
        String[] answer = new String[1];
        WebsiteConnector.getInstance().request(ctx, WebsiteConnector.HttpMethod.POST, url, params,
                (err, json) -> answer[0] = err + "|" + json);
        Gateway.until(() -> answer[0] != null, 20);
        // Limit 2 splits at the first '|' only, so a '|' inside the JSON text stays there; on
        // success the error part reads "null".
        return answer[0].split("\\|", 2);
    }

    /**
     * Request error paths: connection failure → connectionFailed; a body that is not JSON →
     * invalidResponse; success:false (also on a 404) → the gateway's error text with its JSON; a 404 without
     * a body → connectionFailed; success → no error.
     */
    @Test
    public void requestErrorPaths() throws Exception {
        // Port 1 on loopback refuses the connection.
        assertEquals(ctx.getString(R.string.connectionFailed), request("http://127.0.0.1:1/gateway.php", "auth")[0]);
        // A PNG body does not parse as JSON.
        assertEquals(ctx.getString(R.string.invalidResponse), request(Gateway.URL + "/files/flag-it.png", "auth")[0]);
        // An unknown command gets success:false, and its error text reaches the caller with the
        // reply's JSON, here with auth_error false.
        String[] refused = request("gateway.php", "bogus");
        assertEquals("Unknown command: bogus", refused[0]);
        assertFalse(new JSONObject(refused[1]).getBoolean("auth_error"));
        assertEquals("Not found", request(Gateway.URL + "/nothing", "x")[0]);
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", x -> {
            // Length -1 sends the headers with no body, so there is no JSON to read and
            // connectionFailed is expected.
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        empty.start();
        try {
            assertEquals(ctx.getString(R.string.connectionFailed),
                    request("http://127.0.0.1:" + empty.getAddress().getPort() + "/gateway.php", "auth")[0]);
        } finally {
            empty.stop(0);
        }
        // An empty cmd succeeds: the error reads "null" and the result holds bases.
        String[] bases = request("gateway.php", "");
        assertEquals("null", bases[0]);
        assertNotNull(new JSONObject(bases[1]).getJSONObject("result").getJSONArray("bases"));
    }
}
