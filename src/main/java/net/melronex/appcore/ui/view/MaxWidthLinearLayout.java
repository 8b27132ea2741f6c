package net.melronex.appcore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.melronex.charterchecklist.R;

/**
 * The class that implements extent restrictions for a linear layout.
 */
public class MaxWidthLinearLayout extends LinearLayout
{
    /**
     * The maximum height the view is allowed to grow into.
     */
    private int maxHeight = Integer.MAX_VALUE;

    /**
     * The maximum width the view is allowed to grow into.
     */
    private int maxWidth = Integer.MAX_VALUE;

    /**
     * The relative height of the instance.
     */
    private float relativeHeight = 1.0f;

    /**
     * The relative width of the instance.
     */
    private float relativeWidth = 1.0f;

    /**
     * @param context
     *        The execution context.
     * @param attributeSet
     *        The attribute values bound to the layout file.
     */
    public MaxWidthLinearLayout( Context context, AttributeSet attributeSet )
    {
        // Call the superclass constructor.
        super(context, attributeSet);

        // Initialize additional attributes.
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet,
            R.styleable.MaxWidthLinearLayout);

        // Retrieve the maximum height setting. If the value has not been set, then the view is allowed to
        // scale as much as possible vertically.
        this.maxHeight = typedArray.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxHeight,
            Integer.MAX_VALUE);

        // Retrieve the maximum width setting. If the value has not been set, then the view is allowed to
        // scale as much as possible horizontally.
        this.maxWidth = typedArray.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxWidth,
            Integer.MAX_VALUE);

        // Retrieve the relative height setting.
        this.relativeHeight = typedArray.getFloat(R.styleable.MaxWidthLinearLayout_relativeHeight, 1.0f);

        // Retrieve the relative width setting.
        this.relativeWidth = typedArray.getFloat(R.styleable.MaxWidthLinearLayout_relativeWidth, 1.0f);

        // Recycle the type array to have it prepared for future calls.
        typedArray.recycle();
    }

    /**
     * Returns the maximum height the view is allowed to grow into.
     * 
     * @return The maximum height.
     */
    public int getMaxHeight()
    {
        return this.maxHeight;
    }

    /**
     * Returns the maximum width the view is allowed to grow into.
     * 
     * @return The maximum width.
     */
    public int getMaxWidth()
    {
        return this.maxWidth;
    }

    /**
     * Returns the relative height of the view regarding its parent.
     * 
     * @return The current relative height.
     */
    public float getRelativeHeight()
    {
        return this.relativeHeight;
    }

    /**
     * Returns the relative width of the view regarding its parent.
     * 
     * @return The relative width.
     */
    public float getRelativeWidth()
    {
        return this.relativeWidth;
    }
    
    /**
     * @see android.widget.LinearLayout#onMeasure(int, int)
     */
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        // Apply the maximum width.
        int value = MeasureSpec.getSize(widthMeasureSpec);
        int valueHeight = MeasureSpec.getSize(heightMeasureSpec);
        // A cap of Integer.MAX_VALUE (the unset value), zero or negative is ignored. The parent's
        // mode is kept, so an exact 1080 with maxWidth 600 becomes exactly 600.
        if (this.maxWidth > 0 && this.maxWidth < Integer.MAX_VALUE && this.maxWidth < value)
        {
            value = this.maxWidth;
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(value, MeasureSpec.getMode(widthMeasureSpec));
            value = MeasureSpec.getSize(widthMeasureSpec);
        }

        // Apply the maximum height.
        if (this.maxHeight > 0 && this.maxHeight < Integer.MAX_VALUE
            && (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || this.maxHeight < valueHeight))
        {
            valueHeight = this.maxHeight;
            // Height becomes AT_MOST maxHeight when the parent offers more or sets no limit. E.g.
            // an offer of 800 with maxHeight 500 becomes at most 500; an offer of 300 stays.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(valueHeight, MeasureSpec.AT_MOST);
            valueHeight = MeasureSpec.getSize(heightMeasureSpec);
        }

        // Get the size of the parent.
        int containerWidth = ((ViewGroup) this.getParent()).getMeasuredWidth();
        // The parent must be a ViewGroup. Its measured size may still be 0 on the first pass; the
        // layout then asks the parent for another pass so relative sizes apply later.
        int containerHeight = ((ViewGroup) this.getParent()).getMeasuredHeight();

        // Compute the new measures.
        if (containerWidth > 0 && containerHeight > 0)
        {
            // Apply the width setting.
            // A cap of zero or less is disabled and does not count.
            int newValue = (int) Math.min(this.maxWidth > 0 ? this.maxWidth : Integer.MAX_VALUE, containerWidth * this.relativeWidth);
            // Applies only when the current width exceeds the relative share. E.g. container 1000,
            // relativeWidth 0.5 and width 1000 give 500, further capped by maxWidth.
            if (this.relativeWidth != 1.0 && value > containerWidth * this.relativeWidth)
            {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(newValue,
                    MeasureSpec.getMode(widthMeasureSpec));
            }

            // Apply the height setting.
            newValue = (int) Math.min(this.maxHeight > 0 ? this.maxHeight : Integer.MAX_VALUE, containerHeight * this.relativeHeight);
            // Same rule for height, capped by maxHeight.
            if (this.relativeHeight != 1.0 && valueHeight > containerHeight * this.relativeHeight)
            {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(newValue,
                    valueHeight < newValue ? MeasureSpec.EXACTLY : MeasureSpec.getMode(heightMeasureSpec));
            }
        }
        else
        {
            // Force a re-layout.
            this.getParent().requestLayout();
        }
        
        // Call the superclass's method to update the measures and relayout the view tree.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets the maximum height the view is allowed to grow into.
     * 
     * @param maxHeight
     *        The new maximum height.
     */
    public void setMaxHeight( int maxHeight )
    {
        // Takes effect at the next measure pass, since no layout is requested here. Zero, negative
        // or Integer.MAX_VALUE disables the cap.
        this.maxHeight = maxHeight;
    }

    /**
     * Sets the maximum width the view is allowed to grow into.
     * 
     * @param maxWidth
     *        The new maximum width.
     */
    public void setMaxWidth( int maxWidth )
    {
        // Same rules as setMaxHeight.
        this.maxWidth = maxWidth;
    }

    /**
     * Sets the relative height of the view regarding its parent.
     * 
     * @param relativeHeight
     *        The new relative height.
     */
    public void setRelativeHeight( int relativeHeight )
    {
        // Takes an int, so only whole factors can be set here; fractional values come only from
        // XML. Takes effect at the next measure pass.
        this.relativeHeight = relativeHeight;
    }

    /**
     * Sets the relative width of the view regarding its parent.
     * 
     * @param relativeWidth
     *        The new relative width.
     */
    public void setRelativeWidth( int relativeWidth )
    {
        // Same rules as setRelativeHeight.
        this.relativeWidth = relativeWidth;
    }
}
