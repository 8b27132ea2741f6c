package app.resources;

import net.melronex.charterchecklist.R;

/** Attribute arrays and indices of the shared views, as declared in res/values/attrs.xml. */
public final class Styleable {
    public static final int[] LoadingImageView = R.styleable.LoadingImageView;
    public static final int LoadingImageView_ratio = R.styleable.LoadingImageView_ratio;
    public static final int LoadingImageView_ratioForceVertical = R.styleable.LoadingImageView_ratioForceVertical;
    public static final int LoadingImageView_plainImageView = R.styleable.LoadingImageView_plainImageView;
    public static final int LoadingImageView_circularImageView = R.styleable.LoadingImageView_circularImageView;
    public static final int LoadingImageView_scaleType = R.styleable.LoadingImageView_scaleType;
    public static final int LoadingImageView_cornerRadius = R.styleable.LoadingImageView_cornerRadius;
    public static final int LoadingImageView_cornerRadiusBottomLeft = R.styleable.LoadingImageView_cornerRadiusBottomLeft;
    public static final int LoadingImageView_cornerRadiusBottomRight = R.styleable.LoadingImageView_cornerRadiusBottomRight;
    public static final int LoadingImageView_cornerRadiusTopLeft = R.styleable.LoadingImageView_cornerRadiusTopLeft;
    public static final int LoadingImageView_cornerRadiusTopRight = R.styleable.LoadingImageView_cornerRadiusTopRight;
    public static final int[] RoundedImageView = R.styleable.RoundedImageView;
    public static final int RoundedImageView_cornerRadius = R.styleable.RoundedImageView_cornerRadius;
    public static final int RoundedImageView_cornerRadiusBottomLeft = R.styleable.RoundedImageView_cornerRadiusBottomLeft;
    public static final int RoundedImageView_cornerRadiusBottomRight = R.styleable.RoundedImageView_cornerRadiusBottomRight;
    public static final int RoundedImageView_cornerRadiusTopLeft = R.styleable.RoundedImageView_cornerRadiusTopLeft;
    public static final int RoundedImageView_cornerRadiusTopRight = R.styleable.RoundedImageView_cornerRadiusTopRight;
    public static final int[] MaxWidthLinearLayout = R.styleable.MaxWidthLinearLayout;
    public static final int MaxWidthLinearLayout_maxHeight = R.styleable.MaxWidthLinearLayout_maxHeight;
    public static final int MaxWidthLinearLayout_maxWidth = R.styleable.MaxWidthLinearLayout_maxWidth;
    public static final int MaxWidthLinearLayout_relativeHeight = R.styleable.MaxWidthLinearLayout_relativeHeight;
    public static final int MaxWidthLinearLayout_relativeWidth = R.styleable.MaxWidthLinearLayout_relativeWidth;
}
