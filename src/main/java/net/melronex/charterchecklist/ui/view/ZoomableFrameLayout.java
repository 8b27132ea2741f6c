/*
 * Lets the user pinch-zoom, drag and double-tap-zoom the layout's first child by changing that
 * child's scale, translation and pivot, never its layout. The child is reached through
 * getChildAt(0), so a child must be attached before any touch or transform call.
 * onInterceptTouchEvent passes events to onTouchEvent, which feeds the ScaleGestureDetector, moves
 * the child on drags and calls performClick on short taps; onClick then detects double taps. A
 * pinch may overshoot the rest limits within the wider pinch limits, and on release or cancel the
 * scale and translation are animated back into bounds. The pinch moves the pivot to the focus
 * point and puts it back at the child's centre when it ends, which the release bounds and the
 * double-tap translation rely on.
 */
package net.melronex.charterchecklist.ui.view;

import androidx.core.view.MotionEventCompat;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

import java.util.Date;

/**
 * This layout will allow zooming and panning.
 */
public class ZoomableFrameLayout extends FrameLayout implements View.OnClickListener {

    /**
     * The pinch limits (0.8 to 6.0) are wider than the rest limits (1.0 to 5.0), so a pinch can
     * overshoot and then springs back on release.
     */
    private float pinchMaxScale = 6.0f;
    private float maxScale = 5.0f;
    private float pinchMinScale = 0.8f;
    private float minScale = 1.0f;
    /**
     * Extra room that dragging may go past the scaled edges, as a fraction of the child's size. On
     * the X axis it is also divided by the scale; 0 adds none.
     */
    private float edgeSlack = 0.0f;
    /**
     * Id of the pointer that drives dragging. It is set on ACTION_DOWN and handed over on
     * ACTION_POINTER_UP.
     */
    private int activePointerId;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Sum of the absolute moves since ACTION_DOWN, so back-and-forth motion still counts. Under 20
     * on both axes at release counts as a tap.
     */
    private float totalDeltaX;
    private float totalDeltaY;
    /**
     * Time of the previous click; a click less than 500 ms later is a double tap.
     */
    private Date lastClickTime;
    private ScaleGestureDetector scaleDetector;

    public ZoomableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private float startSpan;
            private float startScale;
            private PointF focusPoint = new PointF();

            @Override
            public boolean onScale(final ScaleGestureDetector detector) {
                final float span = detector.getCurrentSpan();
                // Scale grows with the finger spread: starting at 2.0 with a span of 100, a span
                // of 150 gives 3.0, clamped to the pinch limits.
                final float scale = startScale * span / startSpan;
                final float newScale = Math.max(pinchMinScale, Math.min(pinchMaxScale, scale));
                getChildAt(0).setScaleX(newScale);
                getChildAt(0).setScaleY(newScale);
                return true;
            }

            @Override
            public boolean onScaleBegin(final ScaleGestureDetector detector) {
                startScale = getChildAt(0).getScaleX();
                startSpan = detector.getCurrentSpan();
                final float focusX = detector.getFocusX();
                final float focusY = detector.getFocusY();
                final View child = getChildAt(0);
                // Moving the pivot from P to focus F would shift the scaled drawing, so
                // translation gains (P − F)·(1 − scale) to keep it still. For example, P=500,
                // F=300 and scale 2 subtract 200.
                child.setTranslationX(child.getTranslationX() + (child.getPivotX() - focusX) * (1.0f - child.getScaleX()));
                child.setTranslationY(child.getTranslationY() + (child.getPivotY() - focusY) * (1.0f - child.getScaleY()));
                child.setPivotX(focusX);
                child.setPivotY(focusY);
                return true;
            }

            @Override
            public void onScaleEnd(final ScaleGestureDetector detector) {
                final View child = getChildAt(0);
                final float w = child.getMeasuredWidth() / 2;
                final float h = child.getMeasuredHeight() / 2;
                // Returns the pivot to the child's centre with the same compensation, so the
                // content does not jump.
                child.setTranslationX(child.getTranslationX() + (child.getPivotX() - w) * (1.0f - child.getScaleX()));
                child.setTranslationY(child.getTranslationY() + (child.getPivotY() - h) * (1.0f - child.getScaleY()));
                child.setPivotX(w);
                child.setPivotY(h);
            }
        });

        // Clicks arrive through performClick from ACTION_UP, not from the framework's own tap
        // handling, because onTouchEvent handles the touches.
        setOnClickListener(this);
    }

    /**
     * Reset the scale to the default value of 1 (no scaling)
     */
    public void resetTransform() {
        getChildAt(0).setScaleX(1.0f);
        getChildAt(0).setScaleY(1.0f);
        getChildAt(0).setTranslationX(0);
        getChildAt(0).setTranslationY(0);
    }

    /**
     * Get the current scale factor of the view.
     */
    public float getScale() {
        return getChildAt(0).getScaleX();
    }

    @Override
    public void onClick(final View v) {
        final Date clickTime = new Date();
        // On the first click lastClickTime is null and diff is the full epoch time, far above 500,
        // so it is never taken as a double tap.
        final long diff = clickTime.getTime() - (lastClickTime != null ? lastClickTime.getTime() : 0);
        if (diff < 500l) {
            final View child = getChildAt(0);
            ViewPropertyAnimator animate;
            // An exact comparison, so any scale other than exactly 1.0, including one left by a
            // pinch, leads to a reset.
            if (getScale() != 1.0f) {
                //reset to default
                animate = child.animate().scaleX(1.0f).scaleY(1.0f)
                        .translationX(0).translationY(0);
            } else {
                //double tap to 80% max; the pivot stays centred, as the release bounds assume, and
                // the translation keeps the tapped point in place
                final float scale = 0.8f * maxScale;
                // Scale 0.8·5.0 = 4.0. With a centred pivot, translation (x − pivot)(1 − scale)
                // keeps the tapped point fixed: tap 100, pivot 500 gives 1200, and 500 + (−400)·4
                // + 1200 = 100.
                animate = child.animate().scaleX(scale).scaleY(scale)
                        .translationX((lastTouchX - child.getPivotX()) * (1.0f - scale))
                        .translationY((lastTouchY - child.getPivotY()) * (1.0f - scale));
            }
            animate.setDuration(300);
        }
        // Updated on every click, so a third quick tap is measured against the second.
        lastClickTime = clickTime;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Feeds the same events to onTouchEvent even when children keep them, so zoom and drag
        // still work over children that consume touches.
        boolean intercept = super.onInterceptTouchEvent(ev);
        if (!intercept) {
            onTouchEvent(ev);
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent androidEv) {
        // The detector sees every event before the drag logic; its result, or super's, is
        // returned.
        boolean handled = scaleDetector.onTouchEvent(androidEv);
        final View child = getChildAt(0);

        final int action = androidEv.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // index of the pointer that went down
                final int pointerIndex = MotionEventCompat.getActionIndex(androidEv);

                //x and y coordinates of the touched pointer
                final float x = androidEv.getX(pointerIndex);
                final float y = androidEv.getY(pointerIndex);

                // Remember where we started (for dragging)
                lastTouchX = x;
                lastTouchY = y;
                // A new gesture starts counting tap movement from zero.
                totalDeltaX = 0;
                totalDeltaY = 0;
                // Save the ID of this pointer (for dragging)
                activePointerId = androidEv.getPointerId(pointerIndex);

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Find the index of the active pointer and fetch its position
                try {
                    // If the active id is missing from this event, getX throws
                    // IllegalArgumentException, which the catch below absorbs.
                    final int pointerIndex = androidEv.findPointerIndex(activePointerId);

                    final float x = androidEv.getX(pointerIndex);
                    final float y = androidEv.getY(pointerIndex);

                    // Calculate the distance moved
                    final float dx = x - lastTouchX;
                    final float dy = y - lastTouchY;

                    totalDeltaX += Math.abs(dx);
                    totalDeltaY += Math.abs(dy);

                    final float w = child.getMeasuredWidth();
                    final float scaledWidth = child.getScaleX() * w;
                    final float h = child.getMeasuredHeight();
                    final float scaledHeight = child.getScaleY() * h;

                    // The drag bound is the full size gain: at scale 2 with w=1000 and no slack,
                    // it allows ±1000. Release later clamps this to ±500.
                    final float maxAllowedTranslationX = (scaledWidth - w) + edgeSlack/child.getScaleX() * w;
                    final float minAllowedTranslationX = (w - scaledWidth) - (edgeSlack/child.getScaleX()) * w;
                    final float maxAllowedTranslationY = (scaledHeight - h) + edgeSlack * h;
                    final float minAllowedTranslationY = (h - scaledHeight) - edgeSlack * h;
                    child.setTranslationX(Math.max(minAllowedTranslationX, Math.min(maxAllowedTranslationX, child.getTranslationX() + dx)));
                    child.setTranslationY(Math.max(minAllowedTranslationY, Math.min(maxAllowedTranslationY, child.getTranslationY() + dy)));

                    // Remember this touch position for the next move event
                    lastTouchX = x;
                    lastTouchY = y;
                } catch (final IllegalArgumentException exception) {
                    // active pointer not found in this event; ignore the move
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // When the dragging pointer lifts, another one still down takes over the drag.
                final int pointerIndex = androidEv.getActionIndex();
                if (androidEv.getPointerId(pointerIndex) == activePointerId) {
                    // Takes over with index 1 if the lifted pointer was index 0, otherwise with
                    // index 0.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = androidEv.getX(newPointerIndex);
                    lastTouchY = androidEv.getY(newPointerIndex);
                    activePointerId = androidEv.getPointerId(newPointerIndex);
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // The 20-pixel limit applies to the summed travel on each axis.
                if (totalDeltaX < 20 && totalDeltaY < 20) {
                    performClick();
                }
            }
            // fall through: snap scale and translation back into bounds
            case MotionEvent.ACTION_CANCEL: {
                // Clamps the scale to the rest limits: a pinch that ended at 6.0 becomes 5.0, and
                // one at 0.8 becomes 1.0.
                final float lastScale = getChildAt(0).getScaleX();
                final float scale;
                if (lastScale > maxScale) {
                    scale = maxScale;
                } else if (getChildAt(0).getScaleX() < minScale) {
                    scale = minScale;
                } else {
                    scale = lastScale;
                }

                final float tx = child.getTranslationX();
                final float ty = child.getTranslationY();
                final float childWidth = child.getMeasuredWidth();
                final float childHeight = child.getMeasuredHeight();
                final float scaledWidth = scale * childWidth;
                final float scaledHeight = scale * childHeight;
                final float deltaWidth = Math.abs(childWidth - scaledWidth);
                // With the pivot centred, scaling grows the child equally on both sides, so
                // translation may reach half the size gain. At scale 3 with width 1000, that is
                // ±1000.
                final float maxT = deltaWidth / 2;
                final float deltaHeight = Math.abs(childHeight - scaledHeight);
                final float maxTy = deltaHeight / 2;
                final float newTx =  Math.max(-maxT, Math.min(maxT, tx));
                final float newTy =  Math.max(-maxTy, Math.min(maxTy, ty));
                Log.d(ZoomableFrameLayout.class.getName(),"Fixing scale "+lastScale+" setting new scale "+scale);
                Log.d(ZoomableFrameLayout.class.getName(),"Fixing tx "+tx+" setting new tx "+newTx+" (width="+childWidth+", scaled width="+scaledWidth+")");
                Log.d(ZoomableFrameLayout.class.getName(),"Fixing ty "+ty+" setting new ty "+newTy+" (height="+childHeight+", scaled height="+scaledHeight+")");
                // Animates only when something is out of bounds, so a release inside the limits
                // leaves the child untouched.
                if (scale != lastScale || newTx != tx || newTy != ty) {
                    child.animate().translationX(newTx).translationY(newTy)
                            .scaleX(scale).scaleY(scale)
                            .setDuration(300);
                }
                break;
            }
        }

        // Returns true if the detector handled the event, otherwise the base FrameLayout's result.
        return handled || super.onTouchEvent(androidEv);
    }
}
