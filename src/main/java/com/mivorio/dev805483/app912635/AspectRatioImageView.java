/*
 * Makes an ImageView size itself to keep its drawable's intrinsic proportions. The constructor
 * reads a two-bit match flag, an ancestor id and width and height fractions once. onMeasure then
 * takes the space left after padding and may shrink it to a fraction of that ancestor's size. It
 * finally turns one or both measure specs into EXACTLY sizes taken from the drawable before
 * passing them to ImageView.onMeasure.
 */
package com.mivorio.dev805483.app912635;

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
     * Bit 1 of the flag attribute; when set alone, the height is worked out from the width.
     */
    private final boolean matchWidth;
    /**
     * Bit 2 of the flag attribute; when set alone, the width is worked out from the height, and
     * with bit 1 the drawable is fitted inside both.
     */
    private final boolean matchHeight;
    private final double heightRatio;
    /**
     * -1 when no ancestor is named, which turns off the ancestor cap in onMeasure.
     */
    private final int parentViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.AspectRatioImageView, defStyle, 0);
        // The flag attribute is a bit set: 3 sets both match fields, 1 or 2 only one of them, 0
        // neither.
        this.matchWidth = (a.getInt(0, 0) & 1) == 1;
        this.matchHeight = (a.getInt(0, 0) & 2) == 2;
        this.parentViewId = a.getResourceId(2, -1);
        this.widthRatio = a.getFloat(3, 1.0f);
        this.heightRatio = a.getFloat(1, 1.0f);
        // The values are already copied into final fields, so the TypedArray can be recycled here.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // These sizes exclude padding; padding is added back when the EXACTLY specs are built
        // below.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        // Limit the available size to a fraction of the given ancestor's size
        if (this.parentViewId != -1 && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            // Walks up through View ancestors until one has the configured id; if none matches,
            // the loop stops at the first non-View parent and nothing is capped.
            ViewParent parent = getParent();
            while (true) {
                if (!(parent instanceof View)) {
                    break;
                }
                View p = (View) parent;
                if (p.getId() == this.parentViewId) {
                    ViewGroup.LayoutParams layoutParams = p.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout width is used when positive, otherwise the ancestor's
                        // last measured width; e.g. 400 with widthRatio 0.5 and 20 horizontal
                        // padding gives 180.
                        double parentWidth = layoutParams.width > 0 ? layoutParams.width : p.getMeasuredWidth();
                        double desiredWidth = parentWidth * this.widthRatio - hPadding;
                        double desiredHeight;
                        if (layoutParams.height > 0) {
                            double parentHeight = layoutParams.height;
                            desiredHeight = parentHeight * this.heightRatio - vPadding;
                        } else {
                            double measuredHeight = p.getMeasuredHeight();
                            desiredHeight = measuredHeight * this.heightRatio - vPadding;
                        }
                        // The cap only shrinks: a non-positive desired size, or one larger than
                        // what the parent offers, leaves the available size unchanged.
                        if (desiredWidth > 0.0d && availableWidth > desiredWidth) {
                            availableWidth = desiredWidth;
                        }
                        if (desiredHeight > 0.0d && availableHeight > desiredHeight) {
                            availableHeight = desiredHeight;
                        }
                    }
                    break;
                }
                parent = p.getParent();
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (this.matchWidth && this.matchHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0.0d && intrinsicHeight > 0.0d) {
                    // Fits the drawable inside both limits: a 200x100 drawable in 300x300 gives
                    // scales 1.5 and 3, the smaller 1.5 wins, so 300x150 plus padding; Math.abs
                    // keeps the scale non-negative when padding exceeds the spec size.
                    double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5d) + hPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + 0.5d) + vPadding, MeasureSpec.EXACTLY));
                    return;
                }
                // Drawables with no intrinsic size, such as colors, report -1, so plain ImageView
                // measuring is used.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (this.matchWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // The width spec is kept as given and only the height is forced: available
                    // width 300 with a 200x100 drawable gives a height of 150 plus vertical
                    // padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (availableWidth * intrinsicHeight / intrinsicWidth + 0.5d) + vPadding, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (this.matchHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0.0d) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Mirror of the width case: available height 150 with a 200x100 drawable gives
                    // a width of 300 plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (availableHeight * intrinsicWidth / intrinsicHeight + 0.5d) + hPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Without a drawable there is no proportion to keep.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
