package net.melronex.charterchecklist;

import android.content.Context;
import android.content.SharedPreferences;

import app.checklist.BranchAddress;
import app.checklist.Checklist;
import app.checklist.Checklist.OperationType;
import app.checklist.api.CheckinClient;
import app.net.WebsiteConnector;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test support: a fresh CheckinClient, signed in the way the intro screens do it (company code on the
 * pre-registered device, manager password), and a real checklist from a check-out or check-in against
 * the gateway stand-in.
 */
public final class Session {
    /** The device of company code 4711 that the stand-in has registered. */
    public static final String DEVICE = "stub-device-0001";
    /** The stand-in's base manager with auto reset on. */
    public static final String PASSWORD = "2468";

    private Session() {}

    /** Clears the stand-in, makes a fresh CheckinClient without connector uuid and stores udid (null: none) as the device's UDID. */
    public static CheckinClient freshClient(String udid) throws Exception {
        Gateway.start();
        Field field = CheckinClient.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        WebsiteConnector.getInstance().setUuid(null);
        SharedPreferences.Editor prefs = app().getSharedPreferences("Model", Context.MODE_PRIVATE).edit();
        if (udid == null) prefs.remove("UDID");
        else prefs.putString("UDID", udid);
        prefs.commit();
        return CheckinClient.getInstance();
    }

    /** A fresh client signed in with company code 4711 on DEVICE, bases loaded (no manager password yet). */
    public static CheckinClient signIn() throws Exception {
        CheckinClient client = freshClient(DEVICE);
        companyCode("4711");
        AtomicReference<Object[]> bases = new AtomicReference<>();
        client.fetchBases(app(), (err, ok) -> bases.set(new Object[] {err, ok}));
        await(bases);
        return client;
    }

    /** The first step of the intro screens: the company code goes out with authenticate. */
    public static void companyCode(String code) throws Exception {
        AtomicReference<Object[]> auth = new AtomicReference<>();
        CheckinClient.getInstance().authenticate(app(), code, (err, ok) -> auth.set(new Object[] {err, ok}));
        await(auth);
    }

    /** The second step of the intro screens: the manager password goes out with auth. */
    public static void managerPassword(String password) throws Exception {
        AtomicReference<Object[]> auth = new AtomicReference<>();
        CheckinClient.getInstance().auth(app(), password, (err, ok) -> auth.set(new Object[] {err, ok}));
        await(auth);
    }

    /**
     * Checks plate out at base B-1 with PASSWORD in the running session; a contract number (null: none) goes
     * with client Doe, jane.doe@example.com. Returns CheckinClient.checklist.
     */
    public static Checklist checkOut(String plate, OperationType operation, String reservation, String contractNo) throws Exception {
        CheckinClient client = CheckinClient.getInstance();
        AtomicReference<Object[]> done = new AtomicReference<>();
        client.checkOut(app(), PASSWORD, plate, operation, reservation, base(client),
                contractNo, contractNo == null ? null : "Doe", contractNo == null ? null : "jane.doe@example.com",
                reservation, (err, ok) -> done.set(new Object[] {err, ok}));
        await(done);
        return client.checklist;
    }

    /**
     * Checks plate in (vehicle present) at base B-1 with PASSWORD in the running session, which keeps the
     * stand-in's state (earlier submissions). Returns CheckinClient.checklist.
     */
    public static Checklist checkIn(String plate, String reservation) throws Exception {
        CheckinClient client = CheckinClient.getInstance();
        AtomicReference<Object[]> done = new AtomicReference<>();
        client.checkIn(app(), PASSWORD, plate, OperationType.CHECKIN, reservation, true,
                base(client), reservation, (err, ok) -> done.set(new Object[] {err, ok}));
        await(done);
        return client.checklist;
    }

    /** Writes size random bytes to the app file name and returns its file:// URI, as a photo. */
    public static String photo(String name, int size, long seed) throws Exception {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        try (FileOutputStream out = app().openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(b);
        }
        return android.net.Uri.fromFile(app().getFileStreamPath(name)).toString();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static BranchAddress base(CheckinClient client) {
        for (BranchAddress b : client.bases) if ("B-1".equals(b.uid)) return b;
        throw new AssertionError("no base B-1 from the stand-in");
    }

    private static void await(AtomicReference<Object[]> result) throws InterruptedException {
        Gateway.until(() -> result.get() != null);
        if (result.get()[0] != null) throw new AssertionError("stand-in answered: " + result.get()[0]);
    }
}
