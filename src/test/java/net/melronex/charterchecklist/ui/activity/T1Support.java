package net.melronex.charterchecklist.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.checklist.api.CheckinClient;
import app.net.WebsiteConnector;

import net.melronex.charterchecklist.Gateway;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Test support of IntroJobsTest and HomeJobsTest: session set-up, dialogs, views found by their label. */
final class T1Support {
    private T1Support() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the stand-in, makes a fresh CheckinClient and stores udid (null: none) as the device's UDID. */
    static CheckinClient reset(String udid) throws Exception {
        Gateway.start();
        Field f = CheckinClient.class.getDeclaredField("instance2");
        f.setAccessible(true);
        f.set(null, null);
        WebsiteConnector.getInstance().setUuid(null);
        SharedPreferences.Editor e = app().getSharedPreferences("Model", Context.MODE_PRIVATE).edit();
        if (udid == null) e.remove("UDID");
        else e.putString("UDID", udid);
        e.commit();
        return CheckinClient.getInstance();
    }

    /** The sign-in the intro screens do: company code (authenticate), then the manager password (auth). */
    static void signIn(String code, String password) throws Exception {
        AtomicReference<String> err = new AtomicReference<>();
        AtomicReference<Boolean> ok = new AtomicReference<>();
        CheckinClient.getInstance().authenticate(app(), code, (e, v) -> { err.set(e); ok.set(v); });
        Gateway.until(() -> ok.get() != null);
        assertEquals(null, err.get());
        ok.set(null);
        CheckinClient.getInstance().auth(app(), password, (e, v) -> { err.set(e); ok.set(v); });
        Gateway.until(() -> ok.get() != null);
        assertEquals(null, err.get());
    }

    /** Advances the clock so that the 300 ms slide animations run to their end. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        CharSequence m = d == null ? null : shadowOf(d).getMessage();
        return m == null ? null : m.toString();
    }

    /** Clicks a button of a shown dialog and runs its handler. */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view under root whose text is the string resource res (buttons without an id). */
    static View byText(View root, int res) {
        return byLabel(root, root.getContext().getString(res));
    }

    static View byLabel(View root, String label) {
        View v = find(root, label);
        if (v == null) throw new AssertionError("no view with text " + label);
        return v;
    }

    private static View find(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                View r = find(((ViewGroup) v).getChildAt(k), s);
                if (r != null) return r;
            }
        return null;
    }

    /** A tap (down, up) on child of the list, the way CustomRecyclerView's gesture detector sees it. */
    static void tap(ViewGroup list, View child) {
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Calls a private method by name. */
    static Object invoke(Object target, Class<?> owner, String name, Object... args) {
        try {
            for (Method m : owner.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    /** The stand-in's state (/admin/state). */
    static JSONObject state() throws Exception {
        return Gateway.admin("/admin/state").getJSONObject("result");
    }
}
