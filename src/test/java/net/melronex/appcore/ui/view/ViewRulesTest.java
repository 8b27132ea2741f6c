package net.melronex.appcore.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.melronex.charterchecklist.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** The measure and drawing rules of the library's views that the screens' layouts rest on. */
@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    /** LoadingImageView's ratio keeps within the parent's limit: the other side shrinks instead, in both directions. */
    @Test
    public void ratioKeepsWithinTheParent() {
        LoadingImageView view = new LoadingImageView(ctx, null);
        view.setRatio(2f);
        view.measure(exactly(100), View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.AT_MOST));
        assertEquals(60, view.getMeasuredWidth());
        assertEquals(30, view.getMeasuredHeight());

        view.setRatioForceVertical(true);
        view.measure(exactly(100), exactly(80));
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    /** MaxWidthLinearLayout: a cap above the parent's offer keeps the offer; a cap of 0 (off) leaves the relative width. */
    @Test
    public void maxSizeCapsOnlyLimit() {
        FrameLayout parent = new FrameLayout(ctx);
        MaxWidthLinearLayout box = new MaxWidthLinearLayout(ctx,
                Robolectric.buildAttributeSet().addAttribute(R.attr.relativeWidth, "0.5").build());
        box.addView(new View(ctx), new LinearLayout.LayoutParams(50, 400));
        parent.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        box.setMaxHeight(500);
        box.setMaxWidth(0);
        parent.measure(exactly(1000), exactly(300));
        parent.measure(exactly(1000), exactly(300));
        assertEquals(300, box.getMeasuredHeight());
        assertEquals(500, box.getMeasuredWidth());
    }

    /** RoundedImageView inflated with a general radius of 0: a new general radius set after layout rounds every corner. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cornersFollowTheGeneralRadius() {
        RoundedImageView view = new RoundedImageView(ctx,
                Robolectric.buildAttributeSet().addAttribute(R.attr.cornerRadius, "0px").build());
        Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        view.setImageBitmap(red);
        view.measure(exactly(100), exactly(100));
        view.layout(0, 0, 100, 100);
        view.setCornerRadius(40);
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(50, 50));
        assertEquals(0, Color.alpha(drawn.getPixel(2, 2)));
        assertEquals(0, Color.alpha(drawn.getPixel(97, 97)));
    }
}
