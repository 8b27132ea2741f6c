package net.melronex.charterchecklist;

import android.content.Context;

import app.checklist.Checklist;
import app.checklist.api.CheckinClient;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test support (helper t3): a fresh CheckinClient signed in as the stand-in's manager 2468 on the
 * pre-registered device, and a checklist opened the way HomeActivity opens one.
 */
public final class T3Session {
    private T3Session() {}

    /** Restarts the stand-in's state and gives a fresh client with the bases fetched. */
    public static CheckinClient client(Context context) throws Exception {
        Gateway.start();
        Field f = CheckinClient.class.getDeclaredField("instance2");
        f.setAccessible(true);
        f.set(null, null);
        CheckinClient c = CheckinClient.getInstance();
        c.udid = "stub-device-0001";
        c.userUid = "U-100";
        c.password = "2468";
        CheckinClient.isDefaultApp = true;
        AtomicReference<String> done = new AtomicReference<>();
        c.fetchBases(context, (err, ok) -> done.set(err == null ? "" : err));
        Gateway.until(() -> done.get() != null);
        if (!done.get().isEmpty()) throw new AssertionError(done.get());
        return c;
    }

    /** checkIn (checkIn true, operation CHECKIN) or checkOut at base B-1; returns the checklist. */
    public static Checklist open(Context context, boolean checkIn, String plate, Checklist.OperationType op,
            String reservation) throws Exception {
        CheckinClient c = CheckinClient.getInstance();
        AtomicReference<String> done = new AtomicReference<>();
        CheckinClient.ResultCallback<Boolean> cb = (err, ok) -> done.set(err == null ? "" : err);
        if (checkIn)
            c.checkIn(context, "2468", plate, op, plate, true, c.bases.get(0), reservation, cb);
        else
            c.checkOut(context, "2468", plate, op, plate, c.bases.get(0), "C-T3", "Tester", "t3@example.com",
                    reservation, cb);
        Gateway.until(() -> done.get() != null);
        if (!done.get().isEmpty()) throw new AssertionError(done.get());
        return c.checklist;
    }

    /** Writes size random bytes to the app file name and returns its file:// URI, as a photo. */
    public static String photo(Context context, String name, int size, long seed) throws Exception {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(b);
        }
        return android.net.Uri.fromFile(context.getFileStreamPath(name)).toString();
    }
}
