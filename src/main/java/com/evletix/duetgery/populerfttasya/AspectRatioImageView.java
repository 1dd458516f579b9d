package com.evletix.duetgery.populerfttasya;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that can size one side from the other using the drawable's intrinsic aspect ratio.
 * It can also cap both limits at a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Attribute indicators.
     */
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Standard constructor.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Index 0: auto-from flags, 1: height ratio, 2: ratio parent, 3: width ratio.
        heightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_autoFrom, 0) & 1) == 1);
        // This is bit 2 of the same flags value. Both bits may be set, and the image is then
        // scaled to fit inside both limits.
        widthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_autoFrom, 0) & 2) == 2);
        // A value of -1 means no ratio parent, and onMeasure then skips the ancestor search.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        // Both ratios default to 1. When both are 1, the ancestor search is skipped even if a
        // parent id is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // The attribute array must be recycled only after every value has been read.
        a.recycle();
    }
    
    /**
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // These limits exclude padding. For example, a spec size of 300 with 10 padding on each
        // side gives 280. The spec size is used whatever the mode.
        double imageWidthLimit = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double imageHeightLimit = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        // Use the minimum width or height of a specified parent?
        if (ratioParentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // Walks up the ancestors and uses only the nearest one whose id matches.
            View curView = (View) getParent();
            while (curView != null) {
                if (curView.getId() == ratioParentId) {
                    ViewGroup.LayoutParams layoutParams = curView.getLayoutParams();
                    if (layoutParams != null) {
                        // If the layout parameter is a defined width, use it. Otherwise use the measured width.
                        double parentWidthLimit = (layoutParams.width > 0 ?
                                layoutParams.width * widthRatio :
                                curView.getMeasuredWidth() * widthRatio) - paddingWidth;
                        // If the layout parameter is a defined height, use it. Otherwise use the measured height.
                        double parentHeightLimit = (layoutParams.height > 0 ?
                                layoutParams.height * heightRatio :
                                curView.getMeasuredHeight() * heightRatio) - paddingHeight;
                        // If the specified parent width or height limits are smaller, then we want
                        // to force them to be used as the absolute limit.
                        if (parentWidthLimit > 0 && imageWidthLimit > parentWidthLimit) {
                            // A parent limit replaces the spec limit only when it is positive and
                            // smaller. For example, a 400-wide parent with widthRatio 0.5 and 20
                            // padding gives 180.
                            imageWidthLimit = parentWidthLimit;
                        }
                        if (parentHeightLimit > 0 && imageHeightLimit > parentHeightLimit) {
                            imageHeightLimit = parentHeightLimit;
                        }
                    }
                    break;
                } else {
                    curView = (View) curView.getParent();
                }
            }
        }
        
        Drawable d = getDrawable();
        
        if(d != null) {
            // Set width and height based on based on the one or more sides being dependent on the other(s).
            if (heightFromWidth && widthFromHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                
                // A drawable with no intrinsic size reports zero or less, and the view then falls
                // back to the normal measure.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Calculate how much to scale the image to fit in the specified width and height requirements.
                    double scaleWidth = Math.abs(imageWidthLimit / intrinsicWidth);
                    // Math.abs keeps the scale from going negative when the padding is larger than
                    // the spec size.
                    double scaleHeight = Math.abs(imageHeightLimit / intrinsicHeight);
                    
                    // Scale to the smallest of width and height to preserve aspection ratio.
                    double s = Math.min(scaleWidth, scaleHeight);
                    // Adding .5 before truncating rounds to the nearest pixel. For example, a
                    // 200x100 image in a 280x280 limit gives s = 1.4, so 280x140 plus padding.
                    // Both sides become EXACTLY, whatever the incoming modes.
                    int width = (int) (intrinsicWidth * s + .5) + paddingWidth;
                    int height = (int) (intrinsicHeight * s + .5) + paddingHeight;
                    
                    // Set final dimensions
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                
                if (intrinsicWidth > 0) {
                    // Scale to the height based on an adjusted width
                    int height = (int) (.5 + imageWidthLimit * d.getIntrinsicHeight() / intrinsicWidth) + paddingHeight;
                    
                    // Only the height is forced, and the width spec passes through unchanged. For
                    // example, a 280 width limit and a 200x100 image give height 140 plus padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                
                if (intrinsicHeight > 0) {
                    // Scale to the width based on an adjusted height
                    int width = (int) (.5 + imageHeightLimit * d.getIntrinsicWidth() / intrinsicHeight) + paddingWidth;
                    
                    // Only the width is forced, and the height spec passes through unchanged. For
                    // example, a 140 height limit and a 200x100 image give width 280 plus padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // With no drawable there is no ratio to apply, so the view measures as a plain
            // ImageView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
