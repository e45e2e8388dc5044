/*
 * Sizes an image view from its drawable's intrinsic proportions. The aspectMode attribute is read
 * as bits: bit 1 derives height from the available width, bit 2 derives width from the available
 * height, and both together scale the drawable to fit inside the available box. The available
 * content box comes from the measure spec sizes minus padding, and it can be capped by an ancestor
 * with the configured id, scaled by the width and height ratios. onMeasure then hands EXACTLY
 * specs to ImageView, or falls back to the original specs when there is no drawable or no usable
 * intrinsic size.
 */
package com.music.dadju.song;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set from aspectMode bit values 1 and 2; a mode of 3 sets both flags and selects fit-inside
     * scaling in onMeasure.
     */
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    /**
     * Stays -1 when the attribute is absent, which disables the ancestor cap.
     */
    private final int relativeViewId;
    /**
     * Both ratios default to 1.0, and when both are exactly 1.0 the ancestor lookup in onMeasure
     * is skipped even if an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    } 

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        this.heightFromWidth = (attrArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        this.widthFromHeight = (attrArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        this.relativeViewId = attrArray.getResourceId(R.styleable.AspectRatioImageView_relativeViewId, -1);
        this.widthRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray is pooled by the framework, so it is recycled once all five values have
        // been read.
        attrArray.recycle();
    }

    @Override
    protected void onMeasure(int origWidthMeasureSpec, int origHeightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(origWidthMeasureSpec);
        int heightSize = MeasureSpec.getSize(origHeightMeasureSpec);
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Only the spec sizes are used here, not the spec modes, so an UNSPECIFIED spec
        // contributes whatever size it carries.
        double parentWidth = widthSize - paddingWidth;
        double parentHeight = heightSize - paddingHeight;
        // Walks up the parents to the first ancestor whose id matches, then stops at the break
        // whether or not it has layout params.
        if (relativeViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = this.getParent();
            while (parent != null) {
                View relativeToView = (View) parent;
                if (relativeToView.getId() == relativeViewId) {
                    ViewGroup.LayoutParams lp = relativeToView.getLayoutParams();
                    if (lp != null) {
                        // A fixed positive layout width wins over the measured width; MATCH_PARENT
                        // and WRAP_CONTENT are negative, so the measured value is used for them.
                        // For example, lp.width 400, widthRatio 0.5 and padding 20 give
                        // maxAllowedWidth 180.
                        double relativeWidth = (lp.width > 0) ? lp.width
                                : relativeToView.getMeasuredWidth();
                        double maxAllowedWidth = (relativeWidth * widthRatio) - paddingWidth;
                        double relativeHeight = (lp.height > 0) ? (heightRatio * lp.height)
                                : (heightRatio * relativeToView.getMeasuredHeight());
                        double maxAllowedHeight = relativeHeight - paddingHeight;
                        // The cap only shrinks the box, and only when it is positive: with
                        // parentWidth 300 and maxAllowedWidth 180 the width becomes 180, while a
                        // cap of 0 or less is ignored.
                        if (maxAllowedWidth > 0 && parentWidth > maxAllowedWidth) {
                            parentWidth = maxAllowedWidth;
                        }
                        if (maxAllowedHeight > 0 && parentHeight > maxAllowedHeight) {
                            parentHeight = maxAllowedHeight;
                        }
                    }
                    break;
                }
                parent = parent.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (heightFromWidth && widthFromHeight) {
                double w = drawable.getIntrinsicWidth();
                double h = drawable.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    // The smaller factor keeps both sides inside the box; a 200x100 drawable in a
                    // 300x300 box gives factors 1.5 and 3.0, so it is sized 300x150 before padding
                    // is added back.
                    double resizeFactorWidth = parentWidth / w;
                    double resizeFactorHeight = parentHeight / h;
                    double resizeFactor = Math.min(Math.abs(resizeFactorWidth),
                            Math.abs(resizeFactorHeight));
                    w = resizeFactor * w;
                    h = resizeFactor * h;
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report -1, so they take the plain
                    // ImageView measurement.
                    super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
                }
            } else if (heightFromWidth) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    final double intrinsicHeight = drawable.getIntrinsicHeight();
                    // Keeps the drawable's proportions at the available width; a 200x100 drawable
                    // at width 300 gets height 150. The width spec passes through unchanged.
                    double newHeight = (intrinsicHeight * parentWidth / intrinsicWidth);
                    super.onMeasure(origWidthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (newHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
                }
            } else if (widthFromHeight) {
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    final double intrinsicWidth = drawable.getIntrinsicWidth();
                    // The mirror of the height case: a 200x100 drawable at height 50 gets width
                    // 100. The height spec passes through unchanged.
                    double newWidth = (intrinsicWidth * parentHeight / intrinsicHeight);
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (newWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            origHeightMeasureSpec);
                } else {
                    super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
                }
            } else {
                super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
            }
        } else {
            super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
        }
    }
}
