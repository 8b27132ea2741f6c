package net.melronex.appcore.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * An ImageView that shows its image cropped to the largest circle that fits the view.
 */
public class CircularImageView extends ImageView {
    private final Path clipPath = new Path();

    public CircularImageView(final Context context) {
        super(context);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
            Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
