package net.melronex.charterchecklist;

import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: starts the gateway stand-in (stubs/gateway) once per test JVM on the manifest's
 * port, stops it when the JVM ends, and waits for the app's background requests.
 */
public final class Gateway {
    public static final String URL = "http://127.0.0.1:8765";

    private Gateway() {}

    /** Starts the stand-in unless it already answers, and clears its state. */
    public static synchronized void start() throws Exception {
        if (!answers()) {
            Process process = new ProcessBuilder("python3", new File("stubs/gateway/gateway.py").getAbsolutePath(),
                    "--port", "8765").redirectErrorStream(true).redirectOutput(new File("target/gateway.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            long end = System.currentTimeMillis() + 15000;
            while (!answers()) {
                if (System.currentTimeMillis() > end) throw new IllegalStateException("gateway stand-in did not start");
                Thread.sleep(100);
            }
        }
        admin("/admin/reset");
    }

    private static boolean answers() {
        try {
            admin("/admin/state");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Calls an operator URL of the stand-in, e.g. "/admin/approve?uid=1", and returns its JSON. */
    public static JSONObject admin(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
        c.setConnectTimeout(2000);
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most seconds. */
    public static void until(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + seconds + " s");
            Thread.sleep(20);
        }
    }

    public static void until(BooleanSupplier condition) throws InterruptedException {
        until(condition, 10);
    }
}
