/*
 * Shows a bitmap image as a rounded rectangle, with one general corner radius and optional
 * per-corner overrides read from XML attributes or set through setters. updateShape rebuilds a
 * RoundRectShape from the radii, while updateThumbnail center-crops the drawable's bitmap to the
 * measured size and wraps it in a clamped BitmapShader on the paint. onLayout calls
 * updateThumbnail whenever the size changes or no thumbnail exists. onDraw fills the shape with
 * that shader, and falls back to normal ImageView drawing when there is no bitmap, as with
 * non-bitmap drawables.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.melronex.charterchecklist.R;

public class RoundedImageView extends ImageView {
	
	/**
	 * Holds the center-cropped thumbnail made by updateThumbnail, not the drawable's own bitmap.
	 * Null means the view draws as a plain ImageView.
	 */
	private Bitmap sourceBitmap;
	private BitmapShader shader;
	private Paint paint;
	private RoundRectShape shape;
	
	private float cornerRadius = 0f;
	/**
	 * -1 marks a corner with no radius of its own, so that corner uses cornerRadius. Passing -1 to
	 * a setter restores this fallback.
	 */
	private float bottomLeftRadius = -1f;
	private float bottomRightRadius = -1f;
	private float topLeftRadius = -1f;
	private float topRightRadius = -1f;
	
	/**
	 * Size the thumbnail and shape were last built for. onLayout compares against it so the
	 * thumbnail is not rebuilt on every layout pass.
	 */
	private float lastWidth;
	private float lastHeight;
	
	public RoundedImageView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		this.setAdjustViewBounds(true);
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		Resources.Theme theme = context.getTheme();
		if (theme != null) {
			TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, 0, 0);
			if (a != null) {
				try {
					// Radii are cut to whole pixels. Any corner that is not set in XML keeps -1, so it
					// takes the general radius, also when that changes later.
					this.cornerRadius = (int) a.getDimension(R.styleable.RoundedImageView_cornerRadius, 0);
					this.bottomLeftRadius = (int) a.getDimension(R.styleable.RoundedImageView_cornerRadiusBottomLeft, -1);
					this.bottomRightRadius = (int) a.getDimension(R.styleable.RoundedImageView_cornerRadiusBottomRight, -1);
					this.topLeftRadius = (int) a.getDimension(R.styleable.RoundedImageView_cornerRadiusTopLeft, -1);
					this.topRightRadius = (int) a.getDimension(R.styleable.RoundedImageView_cornerRadiusTopRight, -1);
					updateShape();
				}
				finally {
					a.recycle();
				}
			}
		}
	}
	
	private void updateShape() {
		
		float bBottomLeftRadius = this.bottomLeftRadius == -1 ? this.cornerRadius : this.bottomLeftRadius;
		float bBottomRightRadius = this.bottomRightRadius == -1 ? this.cornerRadius : this.bottomRightRadius;
		float bTopLeftRadius = this.topLeftRadius == -1 ? this.cornerRadius : this.topLeftRadius;
		float bTopRightRadius = this.topRightRadius == -1 ? this.cornerRadius : this.topRightRadius;
		
		// RoundRectShape takes eight values, an x and a y radius per corner, clockwise from top
		// left. Each corner gets equal x and y, so a general radius 8 with top left 0 gives
		// {0,0,8,8,8,8,8,8}.
		float[] radii = {bTopLeftRadius, bTopLeftRadius, bTopRightRadius, bTopRightRadius, bBottomRightRadius, bBottomRightRadius, bBottomLeftRadius, bBottomLeftRadius};
		
		this.shape = new RoundRectShape(radii, null, null);
		// A shape made after layout gets the size of the current thumbnail at once.
		this.shape.resize(this.lastWidth, this.lastHeight);
		invalidate();
	}
	
	public void updateThumbnail() {
		
		float width = this.getMeasuredWidth();
		float height = this.getMeasuredHeight();
		
		// Before measurement, or for non-bitmap drawables, there is nothing to crop, and the
		// previous thumbnail is kept.
		if (width <= 0 || height <= 0 || getDrawable() == null || !(getDrawable() instanceof BitmapDrawable)) {
			return;
		}
		
		this.lastWidth = width;
		this.lastHeight = height;
		
		// The old thumbnail is recycled only when it is not the bitmap the drawable itself holds,
		// since the drawable still uses that one.
		if (this.sourceBitmap != null && this.sourceBitmap != ((BitmapDrawable) getDrawable()).getBitmap()) {
			this.sourceBitmap.recycle();
		}
		
		this.sourceBitmap = ((BitmapDrawable) getDrawable()).getBitmap();
		
		if (this.sourceBitmap == null) {
			return;
		}
		
		// extractThumbnail scales and center-crops to exactly the view size, so the clamped shader
		// maps the bitmap onto the view from its top left corner.
		this.sourceBitmap = ThumbnailUtils.extractThumbnail(this.sourceBitmap, (int) width, (int) height);
		
		if (this.sourceBitmap != null) {
			this.shader = new BitmapShader(this.sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			this.paint.setAntiAlias(true);
			this.paint.setShader(this.shader);
			// The shape must match the thumbnail size so the rounded outline lines up with the
			// shader's pixels.
			this.shape.resize(width, height);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (this.sourceBitmap != null) {
			this.shape.draw(canvas, this.paint);
		}
		else {
			super.onDraw(canvas);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A size change makes the old thumbnail the wrong size, so it is rebuilt.
		if (this.sourceBitmap == null ||
				this.getMeasuredWidth() != this.lastWidth ||
				this.getMeasuredHeight() != this.lastHeight) {
			updateThumbnail();
		}
	}
	
	public void setCornerRadius(float radius) {
		this.cornerRadius = radius;
		updateShape();
	}
		
	public void setCornerRadiusBottomLeft(float radius) {
		this.bottomLeftRadius = radius;
		updateShape();
	}
	
	public void setCornerRadiusBottomRight(float radius) {
		this.bottomRightRadius = radius;
		updateShape();
	}
	
	public void setCornerRadiusTopLeft(float radius) {
		this.topLeftRadius = radius;
		updateShape();
	}
	
	public void setCornerRadiusTopRight(float radius) {
		this.topRightRadius = radius;
		updateShape();
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// For any other drawable the thumbnail is dropped, so onDraw hands drawing over to
		// ImageView.
		if (getDrawable() instanceof BitmapDrawable) {
			updateThumbnail();
		}
		else {
			this.sourceBitmap = null;
		}
	}
}
