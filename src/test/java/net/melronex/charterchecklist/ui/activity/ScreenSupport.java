package net.melronex.charterchecklist.ui.activity;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.melronex.charterchecklist.Gateway;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Test support of the screen tests: dialogs, views found by their label, taps, private methods, the stand-in's state. */
final class ScreenSupport {
    private ScreenSupport() {}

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

    /** A tap (down, up) at x, y in v's own coordinates. */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A tap on the middle of child, sent to its parent holder (the listeners match hit rectangles; a
     * CustomRecyclerView's gesture detector finds the child under it).
     */
    static void tapChild(View holder, View child) {
        tap(holder, (child.getLeft() + child.getRight()) / 2f, (child.getTop() + child.getBottom()) / 2f);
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
