/*
 * Lets the user sign or sketch with a finger. Touch events are appended to one Path, which onDraw
 * strokes with a shared black, round-capped Paint, while a padded bounding box of every touched
 * point is kept in topLeft and bottomRight. getBitmap and getImage redraw the path into an
 * offscreen bitmap the size of the view and crop it to that box, returning a Bitmap or PNG bytes.
 * Both return null when nothing has been drawn since construction or the last clear. A transparent
 * Clear button pinned to the top end corner calls clear, which empties the path and the box
 * together.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

import net.melronex.charterchecklist.R;

public class PaintingCanvas extends FrameLayout {
	
	/**
	 * Pixel width of the pen. It also pads the bounding box, so cropped images keep the full
	 * thickness of strokes that lie near the box edges.
	 */
	private int strokeWidth = 5;
	
	private Paint paint;
	private Path path;
	
	/**
	 * Coordinates of the previous handled event, used only to spot a lift at the exact point of
	 * that event. They are not reset by clear.
	 */
	private Float lastX;
	private Float lastY;
	
	private Point topLeft;
	private Point bottomRight;
	
	public PaintingCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		// FrameLayout skips onDraw by default, so without this call the path would never be shown.
		setWillNotDraw(false);
		
		this.paint = new Paint();
		this.path = new Path();
		
		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(Color.BLACK);
		
		Button btnClear = new Button(context);
		btnClear.setText(R.string.label_clear);
		btnClear.setTextColor(Color.BLACK);
		btnClear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		btnClear.setBackgroundColor(Color.TRANSPARENT);
		
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clear();
			}
		});
		
		LayoutParams params = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		
		params.gravity = Gravity.TOP|Gravity.END;
		
		this.addView(btnClear);
		btnClear.setLayoutParams(params);
	}
	
	public void clear() {
		this.path.reset();
		// Nulling the box is what makes getBitmap and getImage return null until the next touch.
		this.topLeft = null;
		this.bottomRight = null;
		invalidate();
	}
	
	public Bitmap getBitmap() {
		
		Bitmap image = null;
		
		if (this.topLeft != null && this.bottomRight != null) {
			
			int left = Math.max(0, this.topLeft.x);
			int top = Math.max(0, this.topLeft.y);
			// Example: a single touch at (100, 50) with width 5 gives a box from (95, 45) to (106,
			// 56), so left 95, top 45 and width 11. The width is cut further if the box runs past
			// the right or bottom edge of the view.
			int width = Math.min(this.bottomRight.x - left, this.getWidth() - left);
			int height = Math.min(this.bottomRight.y - top, this.getHeight() - top);
			
			// The path is replayed on a fresh transparent bitmap rather than copied from the
			// screen, so the Clear button and any background are left out.
			Bitmap srcBmp = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas srcCanvas = new Canvas(srcBmp);
			
			srcCanvas.drawPath(this.path, this.paint);
			
			image = Bitmap.createBitmap(srcBmp, left, top, width, height);
			srcBmp.recycle();
		}
		
		return image;
	}
	
	public byte[] getImage() {
		
		if (this.topLeft != null && this.bottomRight != null) {
			
			int left = Math.max(this.topLeft.x, 0);
			int top = Math.max(this.topLeft.y, 0);
			int width = Math.min(this.bottomRight.x - left, this.getWidth() - left);
			int height = Math.min(this.bottomRight.y - top, this.getHeight() - top);
			
			Bitmap srcBmp = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas srcCanvas = new Canvas(srcBmp);
			
			srcCanvas.drawPath(this.path, this.paint);
			Bitmap image = Bitmap.createBitmap(srcBmp, left, top, width, height);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// Quality 100 has no effect on lossless PNG. If compression fails, the method falls
			// through to return null.
			if (image.compress(Bitmap.CompressFormat.PNG, 100, baos)) {
				return baos.toByteArray();
			}
		}
		
		return null;
	}
	
	public Paint getPaint() {
		return this.paint;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		float x = event.getX();
		float y = event.getY();
		
		// Grow the bounding box of the drawing to include this point
		if (this.topLeft == null) {
			// The first point after a clear seeds both corners, padded by the stroke width on each
			// side.
			this.topLeft = new Point((int) (x - strokeWidth), (int) (y - strokeWidth));
		}
		if (this.bottomRight == null) {
			this.bottomRight = new Point((int) (x + strokeWidth + 1), (int) (y + strokeWidth + 1));
		}
		
		// Edges only ever move outward, so the box covers every point seen since the last clear.
		if (x < this.topLeft.x) {
			this.topLeft.x = (int) (x - strokeWidth);
		}
		if (x > this.bottomRight.x) {
			this.bottomRight.x = (int) (x + strokeWidth + 1);
		}
		if (y < this.topLeft.y) {
			this.topLeft.y = (int) (y - strokeWidth);
		}
		if (y > this.bottomRight.y) {
			this.bottomRight.y = (int) (y + strokeWidth);
		}
		
		// Only down, move and up are handled. Returning false for any other action leaves that
		// point out of the path, although the box above has already grown to include it.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				this.path.moveTo(x, y);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				this.path.lineTo(x, y);
				break;
			}
			case MotionEvent.ACTION_UP: {
				// A tap without movement leaves a dot
				if (this.lastX != null && x == this.lastX && this.lastY != null && y == this.lastY) {
					this.paint.setStyle(Paint.Style.FILL);
					this.path.addCircle(x, y, strokeWidth / 2, Path.Direction.CCW);
					this.paint.setStyle(Paint.Style.STROKE);
				}
				else { this.path.lineTo(x, y); }
				break;
			}
			default: { return false; }
		}
		
		this.lastX = x;
		this.lastY = y;
		
		invalidate();
		return true;
	}
}
