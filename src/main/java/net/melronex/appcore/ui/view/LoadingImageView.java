package net.melronex.appcore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import app.net.WebsiteConnector;
import app.net.WebsiteConnector.DownloadCallback;

import java.util.Date;

import net.melronex.charterchecklist.R;

/**
 * An image view that initially shows a placeholder resource and later loads an image from a URL and then
 * shows it.
 */
public class LoadingImageView extends FrameLayout
{
    /**
     * Tag to represent the class's name.
     */
    static final String TAG = LoadingImageView.class.getName();
    
    /**
     * The associated bitmap that has been loaded.
     */
    private Bitmap bitmap;
    
    /**
     * Gets the application context to use for this view.
     */
    Context context;

    /**
     * The date of the image as defined by the source of the image.
     */
    private Date imageDate;

    /**
     * The URL of the image.
     */
    String imageUrl;
    
    /**
     * The aspect ratio of the view.
     */
    private float ratio;

    /**
     * The value indicating whether the ratio is represented when the width needs to change to the height or
     * vice versa.
     */
    private boolean forceVertical;

    /**
     * The view that is used to display the image.
     */
    ImageView imageView;
    
    /**
     * Lock object.
     */
    final Object lock = new Object();

    /**
     * The local filename.
     */
    String localFilename;

    /**
     * The progress control that displays progress during an image download.
     */
    ProgressBar progressBar;

    /**
     * The scale type of the image view.
     */
    ScaleType scaleType;

    /**
     * @see View#View(Context, AttributeSet)
     */
    public LoadingImageView( Context context, AttributeSet attributes )
    {
        // Delegate to the next constructor.
        this(context, attributes, 0, false, false, false);
    }

    /**
     * <p>
     * Constructor that performs custom initialization. A positive ratio makes the view compute its layout
     * dimensions from that ratio.
     * </p>
     * 
     * @param context
     *        The application context to use for this view.
     * 
     * @param useCircularImageView
     *        Indicates whether to use a circular image view in place of a plain image view.
     */
    public LoadingImageView( Context context, AttributeSet attributes, float ratio,
        boolean forceVertical, boolean keepDimensions, boolean useCircularImageView )
    {
        // Call the foundation constructor.
        super(context, attributes);
        
        // Query the values from the markup attributes.
        TypedArray typedArray = context.obtainStyledAttributes(attributes, R.styleable.LoadingImageView, 0, 0);
        
        // Retrieve the ratio.
        ratio = typedArray.getFloat(R.styleable.LoadingImageView_ratio, ratio);
        
        // Determine whether or not to use the ratio to constrain the view based on the width or based on
        // the heigth.
        forceVertical = typedArray.getBoolean(R.styleable.LoadingImageView_ratioForceVertical, forceVertical);
        
        // Determine whether the user wants a normal Image View.
        boolean plainImageView = keepDimensions
            || typedArray.getBoolean(R.styleable.LoadingImageView_plainImageView, false);
        
        // Determine whether the user wants a circular image view.
        boolean circularImageView = useCircularImageView
            || typedArray.getBoolean(R.styleable.LoadingImageView_circularImageView, false);

        // Store a reference to the context
        this.context = context;
        
        // Determine by which image view the class should load images.
        if (plainImageView)
        {
            // The circular view exists only on the plain path. When plainImageView is false, a
            // rounded view is used and the circular flag has no effect.
            if (circularImageView)
            {
                this.imageView = new CircularImageView(context);
            }
            else
            {
                this.imageView = new ImageView(context, null);
            }
        }
        else
        {
            // This is the default when neither keepDimensions nor the plainImageView attribute is
            // set. The corner radius attributes below apply only on this path.
            this.imageView = new RoundedImageView(context, null);
        }

        // Render the image view in software.
        this.imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Store the ratio.
        this.ratio = ratio;
        // ratio and forceVertical were reassigned from XML above. The constructor arguments serve
        // only as defaults when an attribute is absent.
        this.forceVertical = forceVertical;

        // Initialize the progress bar that displays a spinner or progress bar in case the image is currently
        // being downloaded.
        this.progressBar = new ProgressBar(context, null);
        
        // Set the scale type.
        if (plainImageView)
        {
            // Set the scale type of the image view.
            int scaleTypeId = typedArray.getInt(R.styleable.LoadingImageView_scaleType, ScaleType.CENTER.ordinal());
            // The attribute holds an enum ordinal and defaults to CENTER. An unmatched value
            // leaves the image view's own scale type and this.scaleType null, so no scale type is
            // reapplied after downloads.
            ScaleType[] scaleTypes = ScaleType.values();
            
            // Iterate through all scales types until we find a predefined scale type.
            for (ScaleType scaleType : scaleTypes)
            {
                if (scaleType.ordinal() == scaleTypeId)
                {
                    this.imageView.setScaleType(scaleType);
                    // Stored so that ImageLoadCallback can reapply it after each downloaded bitmap
                    // is shown.
                    this.scaleType = scaleType;
                    break;
                }
            }

            // Make the image view adjust the view bounds, if necessary.
            if (null != attributes
                && attributes.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "adjustViewBounds", true))
            {
                // Defaults to true when an attribute set exists but lacks the attribute. It is
                // false only when no attribute set was passed or the attribute is false.
                this.imageView.setAdjustViewBounds(true);
            }
            else
            {
                this.imageView.setAdjustViewBounds(false);
            }
        }
        else
        {
            // Set the corner radii of the image view.
            RoundedImageView roundedImageView = (RoundedImageView) this.imageView;
            // The shared radius defaults to 0, while the per-corner lookups below default to -1.0.
            roundedImageView.setCornerRadius(typedArray.getDimension(R.styleable.LoadingImageView_cornerRadius, 0.0f));
            roundedImageView.setCornerRadiusBottomLeft(
                typedArray.getDimension(R.styleable.LoadingImageView_cornerRadiusBottomLeft, -1.0f));
            roundedImageView.setCornerRadiusBottomRight(
                typedArray.getDimension(R.styleable.LoadingImageView_cornerRadiusBottomRight, -1.0f));
            roundedImageView.setCornerRadiusTopLeft(
                typedArray.getDimension(R.styleable.LoadingImageView_cornerRadiusTopLeft, -1.0f));
            roundedImageView.setCornerRadiusTopRight(
                typedArray.getDimension(R.styleable.LoadingImageView_cornerRadiusTopRight, -1.0f));
            
            // Make the image view adjust the view bounds, if necessary.
            if (null != attributes
                && attributes.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "adjustViewBounds", true))
            {
                roundedImageView.setAdjustViewBounds(true);
            }
            else
            {
                roundedImageView.setAdjustViewBounds(false);
            }
        }
        
        // Recycle the type array to free it for future use.
        typedArray.recycle();

        // Set the image view's width and height to match parent/gravity.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.FILL_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.height = FrameLayout.LayoutParams.FILL_PARENT;
        layoutParams.width = FrameLayout.LayoutParams.FILL_PARENT;

        // Do not clip plain image views to their outline.
        if (!(this.imageView instanceof RoundedImageView) && Build.VERSION.SDK_INT >= 21)
        {
            // setClipToOutline exists only from API 21; the version check keeps older devices from
            // calling it.
            this.imageView.setClipToOutline(false);
        }

        // Add the image view to the frame layout.
        addView(this.imageView, layoutParams);

        // Set progress bar width and height to match parent width, wrap content height and center it.
        layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The progress bar is added after the image view, so FrameLayout draws it on top.
        layoutParams.gravity = Gravity.CENTER;

        // Add the progress bar to the frame layout.
        addView(this.progressBar, layoutParams);
    }

    /**
     * Returns the set drawable for the view.
     * 
     * @return The set drawable.
     */
    public Drawable getDrawable()
    {
        // Returns null after clearing or while a download is pending. loadImageInternal treats a
        // null drawable as a reason to reload the same URL.
        return this.imageView.getDrawable();
    }

    /**
     * Gets the URL of the image the view is supposed to load.
     * 
     * @return The image URL or null, if none has been set.
     */
    public String getImageUrl()
    {
        return this.imageUrl;
    }

    /**
     * Returns the image view that hosts the loaded image.
     * 
     * @return The hosting image view.
     */
    public ImageView getImageView()
    {
        return this.imageView;
    }

    /**
     * <p>
     * Gets the local file name of the image the view is loading from.
     * </p>
     * 
     * @return The image local file, if any.
     */
    public String getLocalFilename()
    {
        return this.localFilename;
    }

    /**
     * Recycles the bitmap that has been loaded, if any, and releases the reference to it.
     */
    public void recycleBitmap()
    {
        // Calling this twice does nothing the second time. Callers must detach the bitmap from the
        // image view first, or the view would draw a recycled bitmap.
        if (null != this.bitmap)
        {
            if (!this.bitmap.isRecycled())
            {
                this.bitmap.recycle();
            }
            this.bitmap = null;
            System.gc();
        }
    }

    /**
     * Clears the image if, for instance, a new image is going to be loaded. However, the size of the image
     * view stays unchanged.
     * 
     * @param skipLock
     *        Metadata that indicates whether to skip acquiring the lock.
     */
    protected void clearImage(boolean skipLock)
    {
        // Do we need to acquire the synchronization lock?
        if (!skipLock)
        {
            // Update the view within the lock.
            synchronized (this.lock)
            {
                // Detach the drawable from the image view before the bitmap is recycled.
                this.imageView.setImageDrawable(null);
                
                // Clearing the URL makes a pending ImageLoadCallback for the old URL discard its
                // result, because it compares against imageUrl.
                this.imageUrl = null;
                this.imageDate = null;
                this.localFilename = null;
                
                recycleBitmap();
            }
        }
        else
        {
            // Detach the drawable from the image view before the bitmap is recycled.
            this.imageView.setImageDrawable(null);
            
            // Same steps for callers that already hold the lock, such as onSizeChanged. Java
            // monitors are reentrant, so this only skips a redundant acquire.
            this.imageUrl = null;
            this.imageDate = null;
            this.localFilename = null;
            
            recycleBitmap();
        }
    }

    /**
     * Sets a bitmap to the image view.
     * 
     * @param bitmap
     *        The bitmap object to set.
     * @param skipLock
     *        Metadata that indicates whether to skip acquiring the lock.
     */
    protected void showBitmap(Bitmap bitmap, boolean skipLock)
    {
        // Do we need to acquire the synchronization lock?
        if (skipLock)
        {
            // Cleared here; ImageLoadCallback sets it again right after this call.
            this.localFilename = null;
            // The new bitmap is set before the old one is recycled, so the view never holds a
            // recycled bitmap. The argument must not be the bitmap this view already owns, or
            // recycleBitmap would recycle it right after it is set.
            this.imageView.setImageBitmap(bitmap);
            
            // Recycle the current bitmap, if necessary.
            recycleBitmap();
            // The view now owns the bitmap and recycles it on the next show, clear or detach, so
            // callers must not keep using it.
            this.bitmap = bitmap;
            
            // A null bitmap means the image is still pending, so the spinner reappears.
            this.progressBar.setVisibility(null != bitmap ? View.GONE : View.VISIBLE);
        }
        else
        {
            // Update the view within the lock.
            synchronized (this.lock)
            {
                this.localFilename = null;
                this.imageView.setImageBitmap(bitmap);
                
                // Recycle the current bitmap, if necessary.
                recycleBitmap();
                this.bitmap = bitmap;
                
                this.progressBar.setVisibility(null != bitmap ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Sets a drawable to the image view.
     * 
     * @param drawable
     *        The drawable object to set.
     * @param skipLock
     *        Metadata that indicates whether to skip acquiring the lock.
     */
    protected void showDrawable(Drawable drawable, boolean skipLock)
    {
        // Do we need to acquire the synchronization lock?
        if (skipLock)
        {
            // Unlike showBitmap, this also clears imageUrl and imageDate. That drops any pending
            // download result, and the next loadImage with the same URL downloads again. The
            // drawable itself is not owned and is never recycled.
            this.localFilename = null;
            this.imageView.setImageDrawable(drawable);
            this.imageUrl = null;
            
            recycleBitmap();
            this.imageDate = null;
            
            // A null drawable turns the spinner on. This is how loadImageInternal shows progress
            // while a download is pending.
            this.progressBar.setVisibility(null != drawable ? View.GONE : View.VISIBLE);
        }
        else
        {
            // Update the view within the lock.
            synchronized (this.lock)
            {
                // Same steps under the lock.
                this.localFilename = null;
                this.imageView.setImageDrawable(drawable);
                this.imageUrl = null;
                
                recycleBitmap();
                this.imageDate = null;
                
                this.progressBar.setVisibility(null != drawable ? View.GONE : View.VISIBLE);
            }
        }
    }
    
    /**
     * <p>
     * Loads an image shown by this view from a URL through the connector. If the image URL from the previous
     * assignment is the same as the newly assigned image URL and an image is shown, this method has no
     * effect.
     * </p>
     * <p>
     * If the given URL is null, the image view will be cleared.
     * </p>
     * 
     * @param imageUrl
     *        The image URL from which to asynchronously load an image.
     * @param date
     *        The date of the image's metadata as reported by the server.
     */
    public void loadImage(String imageUrl, Date date)
    {
        // Forward to internal worker method with instructions to check the image URL string using the full
        // compare code path where there are still side effects such as setting the image view drawable to be
        // null.
        loadImageInternal(imageUrl, date, null, false);
    }

    /**
     * <p>
     * Loads an image shown by this view from a URL through the connector. If the image URL from the previous
     * assignment is the same as the newly assigned image URL and an image is shown, this method has no
     * effect.
     * </p>
     * <p>
     * If the given URL is null, the image view will be cleared.
     * </p>
     * 
     * @param imageUrl
     *        The image URL from which to asynchronously load an image.
     * @param date
     *        The date of the image's metadata as reported by the server.
     * @param callback
     *        A callback object that is called when the download is either completed or fails.
     */
    public void loadImage(String imageUrl, Date date, DownloadCallback callback)
    {
        // Forward to internal worker method with instructions to check the image URL string using the full
        // compare code path where there are still side effects such as setting the image view drawable to be
        // null.
        loadImageInternal(imageUrl, date, callback, false);
    }
    
    /**
     * <p>
     * The common worker method for <code>loadImage()</code> and <code>setImageUrl()</code>.
     * </p>
     * 
     * @param imageUrl
     *        The image URL.
     * @param imageDate
     *        The date of the image's metadata as reported by the server.
     * @param callback
     *        A callback object that is called when the download is either completed or fails.
     * @param force
     *        A flag that instructs the method to skip acquiring the lock and to ignore whether a drawable
     *        is currently shown.
     */
    public void loadImageInternal(String imageUrl, Date imageDate, DownloadCallback callback, boolean force)
    {
        // The flag that indicates whether to reload the image.
        boolean reloadImage = true;

        // Do we need to acquire the synchronization lock?
        if (!force)
        {
            // Lock the drawable and compare it with the image URL.
            synchronized (this.lock)
            {
                // Acquire the current drawable and compare it for equality with the image URL.
                if (null == this.imageUrl || null == imageUrl || this.imageUrl.compareTo(imageUrl) != 0
                    || this.getDrawable() == null)
                {
                    // Clear the image.
                    setImageDrawable(null);
                    // setImageDrawable(null) above also nulled imageUrl and recycled the bitmap.
                    // The new URL must be stored after that call, or it would be wiped.
                    this.localFilename = null;

                    // Store the new image URL.
                    this.imageUrl = imageUrl;
                    this.imageDate = imageDate;
                }
                else
                {
                    // The same non-null URL with a drawable shown means no download starts and the
                    // supplied callback is never called.
                    reloadImage = false;
                }
            }
        }
        else
        {
            // Compare the image URL with the previous URL value.
            if (null == this.imageUrl || null == imageUrl || this.imageUrl.compareTo(imageUrl) != 0)
            {
                // Clear the image.
                setImageDrawable(null);
                // Skips the outer lock and the drawable check, but setImageDrawable(null) still
                // takes the lock itself.
                this.localFilename = null;

                // Store the new image URL.
                this.imageUrl = imageUrl;
                this.imageDate = imageDate;
            }
            else
            {
                // Reached only with an unchanged URL. onSizeChanged clears imageUrl beforehand, so
                // its forced reloads always download.
                reloadImage = false;
            }
        }

        // Do we need to download the new image?
        if (reloadImage && null != imageUrl)
        {
            // Download the image asynchronously through the connector.
            WebsiteConnector.getInstance().downloadFile(this.context, imageUrl, imageDate,
                new ImageLoadCallback(this, imageUrl, callback, imageDate) //
            );
        }
    }

    /**
     * Drops the current bitmap to avoid a memory leak.
     */
    @Override
    public void onDetachedFromWindow()
    {
        // Call the superclass's implementation.
        super.onDetachedFromWindow();

        // Is there a bitmap that can be recycled?
        if (null != this.bitmap && !this.bitmap.isRecycled())
        {
            // Remove the current drawable from the image view before the bitmap is recycled.
            this.imageView.setImageDrawable(null);

            // Re-claim the bitmap.
            recycleBitmap();
        }
    }

    /**
     * Implements custom width and height measurement using the ratio property.
     * 
     * @param widthMeasureSpec
     *        The available width and measurement mode for the view.
     * @param heightMeasureSpec
     *        The available height and measurement mode for the view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Do we use the ratio?
        if (this.ratio > 0.0)
        {
            // Get the width and height allowed by the parent view.
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

            // Compute the new measures from the ratio.
            int newWidth, newHeight;
            // Ratio is width over height. forceVertical derives width from height, e.g. ratio 1.5
            // and height 200 give width 300. Otherwise height comes from width, e.g. width 300
            // gives height 200.
            if (this.forceVertical)
            {
                // We compute the new width based on the view height.
                newWidth = (int) (maxHeight * this.ratio);
                newHeight = maxHeight;
                if (maxWidth <= 0 || newWidth <= maxWidth)
                {
                    // Use the calculated width.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                }
                else
                {
                    // We have to preserve the ratio and resize the height instead.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight * maxWidth / newWidth,
                        MeasureSpec.EXACTLY);
                }
            }
            else
            {
                // We compute the new height based on the view width.
                newHeight = (int) (maxWidth / this.ratio);
                if (maxHeight <= 0 || newHeight <= maxHeight)
                {
                    // Use the calculated height.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
                }
                else
                {
                    // We have to preserve the ratio and resize the width instead.
                    newWidth = maxWidth * maxHeight / newHeight;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                }
            }
            
            // Set the computed size of the LoadingImageView.
            this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));

            // Get the number of subviews.
            int childCount = this.getChildCount();
            
            // Loop over all subviews and measure them accordingly so that everything is centered.
            for (int i = 0; i < childCount; ++i)
            {
                // Get the view.
                View view = this.getChildAt(i);
                
                // Measure the actual size of the image view and apply
                if (view != this.progressBar)
                {
                    // The image view gets the exact ratio size. The progress bar gets at most
                    // newHeight, so it wraps its content but stays within the ratio height.
                    view.measure(widthMeasureSpec, heightMeasureSpec);
                }
                else
                {
                    // Limit the progress bar to the computed height.
                    view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight,
                        MeasureSpec.AT_MOST));
                }
            }
        }
        else
        {
            // Call the superclass's implementation.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * <p>
     * The change size callback is used to determine whether the image is still the best possible
     * representation for the view or whether we need to reload a bigger image.
     * </p>
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Did we get a proper image view?
        if (null != this.imageView)
        {
            // Request the image view to re-layout.
            this.imageView.requestLayout();

            // Lock the content of the LoadingImageView so that the background thread cannot interfere.
            synchronized (this.lock)
            {
                // Get the image view's drawable and see whether we need to adjust the image.
                Drawable drawable = this.imageView.getDrawable();

                // Determine whether we need to reload the image. The first condition checks whether
                // we actually have an image URL to deal with.
                if (null != this.imageUrl)
                {
                    // Do we have a drawable and if so, is it smaller than the image view's new bounds?
                    if (null != drawable
                        && (drawable.getIntrinsicWidth() < w || drawable.getIntrinsicHeight() < h))
                    {
                        // We need to remember the image URL and reset the view.
                        String imageUrl = this.imageUrl;
                        // Captured before clearImage nulls them. A reload happens only when the
                        // drawable is smaller than the new size in either dimension; e.g. 400x300
                        // in a view grown to 500x300 reloads. The force flag is used because the
                        // lock is already held.
                        Date imageDate = this.imageDate;

                        // Clear the image data.
                        clearImage(true);
                        
                        // Make the reload call.
                        reloadImage(imageUrl, imageDate, true);
                    }
                }
            }
        }
    }

    /**
     * <p>
     * A version of the method <code>loadImage()</code> that passes the given force flag.
     * </p>
     * 
     * @param url
     *        The image URL to load.
     * @param date
     *        The date of the image's metadata as reported by the server.
     * @param force
     *        Metadata that indicates whether to skip acquiring the lock and to ignore whether a drawable
     *        is currently shown.
     */
    protected void reloadImage(String url, Date date, boolean force)
    {
        // No callback is passed, so size-triggered reloads notify no client.
        loadImageInternal(url, date, null, force);
    }

    /**
     * Applies the attribute setting of an embedded image view that uses rounded corners to the embedded image
     * view.
     * 
     * @param cornerRadius
     *        The corner radius which can be set directly by clients.
     */
    public void setCornerRadius(float cornerRadius)
    {
        // Has no effect on plain or circular image views.
        if (this.imageView instanceof RoundedImageView)
        {
            ((RoundedImageView) this.imageView).setCornerRadius(cornerRadius);
        }
    }
    
    /**
     * Sets a bitmap to the image view.
     * 
     * @param bitmap
     *        The bitmap object to set.
     */
    public void setImageBitmap(Bitmap bitmap)
    {
        // The caller's bitmap becomes owned and is recycled on the next change or detach. imageUrl
        // is kept, so a pending download can still replace the bitmap.
        showBitmap(bitmap, false);
    }

    /**
     * Sets a drawable to the image view.
     * 
     * @param drawable
     *        The drawable object to set.
     */
    public void setImageDrawable(Drawable drawable)
    {
        // Also clears imageUrl, which drops any pending download result.
        showDrawable(drawable, false);
    }
    
    /**
     * <p>
     * Sets the URL of the image the view is supposed to load.
     * </p>
     * <p>
     * If the URL string is null, the image view will be cleared.
     * </p>
     * <p>
     * This is identical to the method <code>loadImage()</code> without an image date.
     * </p>
     * 
     * @param imageUrl
     *        The new image URL.
     */
    public void setImageUrl(String imageUrl)
    {
        // Forward to internal worker method with instructions to check the image URL string using the full
        // compare code path where there are still side effects such as setting the image view drawable to be
        // null.
        loadImageInternal(imageUrl, null, null, false);
    }

    /**
     * <p>
     * Sets the ratio at which the image view is scaled.
     * </p>
     * <p>
     * The image view uses the ratio to adjust the view's height or width.
     * </p>
     * 
     * @param ratio
     *        The image ratio.
     */
    public void setRatio(float ratio)
    {
        // Store the ratio.
        this.ratio = ratio;
        
        // Request a new measure and a redraw.
        requestLayout();
        invalidate();
    }
    
    /**
     * Sets whether the view will adapt the width or height according to the ratio property.
     * 
     * @param forceVertical
     *        If set to <code>true</code>, then the width is computed from the height. If set to
     *        <code>false</code>, then the height is computed from the width.
     */
    public void setRatioForceVertical(boolean forceVertical)
    {
        // Determine whether or not to use the ratio to constrain the view based on the width or based on
        // the heigth.
        this.forceVertical = forceVertical;
        
        // Request a new measure and a redraw.
        requestLayout();
        invalidate();
    }
    
    /**
     * Sets a drawable resource to the image view.
     * 
     * @param resId
     *        The resource identifier of the drawable resource.
     */
    public void setResourceDrawable(int resId)
    {
        // Update the view within the lock.
        synchronized (this.lock)
        {
            // Load the resource.
            Drawable drawable;
            // The theme-aware overload exists only from API 21.
            if (Build.VERSION.SDK_INT >= 21)
            {
                drawable = this.getResources().getDrawable(resId, this.context.getTheme());
            }
            else
            {
                drawable = this.getResources().getDrawable(resId);
            }
            
            // Invalidate the local filename.
            this.localFilename = null;
            
            // Show the drawable.
            showDrawable(drawable, true);

            // Recycle the associated bitmap of the previous drawable source.
            recycleBitmap();
        }
    }
    
    /**
     * Sets the scaling type of the image view so that a specific section of a larger image can be displayed
     * inside a view, or if the image is smaller than the view, how the image is aligned inside the area.
     * 
     * @param scaleType
     *        The new scale setting.
     */
    public void setScaleType(ScaleType scaleType)
    {
        // Stored so that each downloaded bitmap gets this scale type reapplied.
        this.scaleType = scaleType;
        this.imageView.setScaleType(scaleType);
    }
}
