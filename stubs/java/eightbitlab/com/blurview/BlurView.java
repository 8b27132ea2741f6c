package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the BlurView library, which no registry here serves: a plain FrameLayout behind
 * HomeActivity's panels that draws a translucent plain panel instead of a blur. It keeps only the
 * calls HomeActivity makes, each returning the view for chaining.
 */
public class BlurView extends FrameLayout {
    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets up the view over root: here it only shows the translucent panel. */
    public BlurView setupWith(ViewGroup root) {
        setBackgroundColor(Color.argb(0xCC, 0xFF, 0xFF, 0xFF));
        return this;
    }

    /** The blur algorithm: unused by the plain panel. */
    public BlurView setBlurAlgorithm(RenderScriptBlur algorithm) {
        return this;
    }

    /** The blur radius: unused by the plain panel. */
    public BlurView setBlurRadius(float radius) {
        return this;
    }

    /** Whether the transformation matrix is fixed: unused by the plain panel. */
    public BlurView setHasFixedTransformationMatrix(boolean fixed) {
        return this;
    }
}
