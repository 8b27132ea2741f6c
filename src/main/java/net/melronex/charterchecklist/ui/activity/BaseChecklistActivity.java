package net.melronex.charterchecklist.ui.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import app.checklist.Checklist;
import app.checklist.api.CheckinClient;

import net.melronex.charterchecklist.R;

/**
 * Base of the checklist screens: the client's current checklist and the popovers shown over
 * popup_background.
 */
public class BaseChecklistActivity extends BaseActivity {

    protected Checklist checklist;
    protected View popupBackground;

    private int savedSoftInputMode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checklist = CheckinClient.getInstance().checklist;
    }

    @Override
    protected void setupHeader() {
        super.setupHeader();
        popupBackground = findViewById(R.id.popup_background);
    }

    public void showPopup(View content, View anchor, int gravity, int width, boolean animated) {
        showPopupAt(content, anchor, gravity, width, animated, false);
    }

    /**
     * Places content beside anchor: gravity TOP puts the popup's top edge at the anchor's bottom,
     * BOTTOM its bottom edge at the anchor's top (flipped when it does not fit); RIGHT aligns the
     * right edges, otherwise the left ones. withKeyboard: the content holds a text field, so the
     * window pans for the keyboard instead of resizing while the popup is shown.
     */
    public void showPopupAt(View content, View anchor, int gravity, int width, boolean animated,
            boolean withKeyboard) {
        ViewGroup background = (ViewGroup) popupBackground;
        background.removeAllViews();
        if (content.getParent() instanceof ViewGroup)
            ((ViewGroup) content.getParent()).removeView(content);

        View root = (View) background.getParent();
        int maxWidth = root.getWidth(), maxHeight = root.getHeight();
        content.measure(View.MeasureSpec.makeMeasureSpec(width >= 0 ? width : maxWidth,
                width >= 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        int w = content.getMeasuredWidth(), h = content.getMeasuredHeight();

        int[] anchorPos = new int[2], backgroundPos = new int[2];
        anchor.getLocationOnScreen(anchorPos);
        background.getLocationOnScreen(backgroundPos);
        int left = anchorPos[0] - backgroundPos[0], top = anchorPos[1] - backgroundPos[1];

        int x = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? left + anchor.getWidth() - w : left;
        boolean below = (gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM;
        if (below && top + anchor.getHeight() + h > maxHeight && top - h >= 0)
            below = false;
        else if (!below && top - h < 0 && top + anchor.getHeight() + h <= maxHeight)
            below = true;
        int y = below ? top + anchor.getHeight() : top - h;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = Math.max(0, Math.min(x, maxWidth - w));
        params.topMargin = Math.max(0, Math.min(y, maxHeight - h));
        // Taps inside the popup must not reach the background, which dismisses it.
        content.setClickable(true);
        background.addView(content, params);

        if (withKeyboard && savedSoftInputMode < 0) {
            savedSoftInputMode = getWindow().getAttributes().softInputMode;
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        background.setVisibility(View.VISIBLE);
        if (animated) {
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(200);
            background.startAnimation(fade);
        }
    }

    /**
     * The popup background's onClick; also called on back and when the notes field loses focus.
     */
    public void onDismissPopup(View v) {
        if (popupBackground == null || popupBackground.getVisibility() == View.GONE)
            return;

        hideKeyboard();
        // Hiding clears the focus inside, whose listener calls back here and returns above.
        popupBackground.setVisibility(View.GONE);
        ((ViewGroup) popupBackground).removeAllViews();

        if (savedSoftInputMode >= 0) {
            getWindow().setSoftInputMode(savedSoftInputMode);
            savedSoftInputMode = -1;
        }
    }
}
