package net.melronex.charterchecklist.ui.activity;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import net.melronex.charterchecklist.Gateway;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import app.checklist.BranchAddress;
import app.checklist.Checklist;
import app.checklist.Checklist.OperationType;
import app.checklist.api.CheckinClient;

/**
 * Test support of helper t2: gets a real checklist the way the app does (company code sign-in on
 * the pre-registered device, bases, then check-out or check-in against the gateway stand-in), and
 * taps views with plain touch events.
 */
final class T2Session {
    static final String PASSWORD = "2468";

    private T2Session() {}

    /** A fresh client signed in with company code 4711 on device "stub-device-0001", bases loaded. */
    static CheckinClient signIn() throws Exception {
        Gateway.start();
        Field field = CheckinClient.class.getDeclaredField("instance2");
        field.setAccessible(true);
        field.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("Model", Context.MODE_PRIVATE).edit().putString("UDID", "stub-device-0001").commit();
        CheckinClient client = CheckinClient.getInstance();
        AtomicReference<Object[]> auth = new AtomicReference<>();
        client.authenticate(app, "4711", (err, ok) -> auth.set(new Object[] {err, ok}));
        await(auth);
        AtomicReference<Object[]> bases = new AtomicReference<>();
        client.fetchBases(app, (err, ok) -> bases.set(new Object[] {err, ok}));
        await(bases);
        return client;
    }

    /** Checks plate out at base B-1 with manager password 2468; returns CheckinClient.checklist. */
    static Checklist checkOut(String plate, OperationType operation, String reservation, String contractNo) throws Exception {
        CheckinClient client = signIn();
        AtomicReference<Object[]> done = new AtomicReference<>();
        client.checkOut(RuntimeEnvironment.getApplication(), PASSWORD, plate, operation, reservation, base(client),
                contractNo, contractNo == null ? null : "Doe", contractNo == null ? null : "jane.doe@example.com",
                reservation, (err, ok) -> done.set(new Object[] {err, ok}));
        await(done);
        return client.checklist;
    }

    /** Checks plate in (vehicle present) at base B-1 after a fresh sign-in; returns CheckinClient.checklist. */
    static Checklist checkIn(String plate, String reservation) throws Exception {
        signIn();
        return checkInAgain(plate, reservation);
    }

    /** The same check-in in the running session, keeping the stand-in's state (earlier submissions). */
    static Checklist checkInAgain(String plate, String reservation) throws Exception {
        CheckinClient client = CheckinClient.getInstance();
        AtomicReference<Object[]> done = new AtomicReference<>();
        client.checkIn(RuntimeEnvironment.getApplication(), PASSWORD, plate, OperationType.CHECKIN, reservation, true,
                base(client), reservation, (err, ok) -> done.set(new Object[] {err, ok}));
        await(done);
        return client.checklist;
    }

    private static BranchAddress base(CheckinClient client) {
        for (BranchAddress b : client.bases) if ("B-1".equals(b.uid)) return b;
        throw new AssertionError("no base B-1 from the stand-in");
    }

    private static void await(AtomicReference<Object[]> result) throws InterruptedException {
        Gateway.until(() -> result.get() != null);
        if (result.get()[0] != null) throw new AssertionError("stand-in answered: " + result.get()[0]);
    }

    /** A tap (down, up) at x, y in v's own coordinates. */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tap on the middle of child, sent to its parent holder (the listeners match hit rectangles). */
    static void tapChild(View holder, View child) {
        tap(holder, (child.getLeft() + child.getRight()) / 2f, (child.getTop() + child.getBottom()) / 2f);
    }
}
