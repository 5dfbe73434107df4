/*
 * An ImageView that sizes itself to its drawable's proportions. The constructor reads a flag mask,
 * an optional ancestor id and two ratios from styled attributes once. onMeasure first caps the
 * available content area by a fraction of that ancestor's size. Then, depending on the flags, it
 * fixes the height, the width or both from the drawable's intrinsic size and hands exact specs to
 * ImageView. Without a drawable, or with neither flag set, it measures like a plain ImageView.
 */
package com.obviZo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final int relativeToId;
    /**
     * Fractions of the ancestor's width and height, both defaulting to 1; when both are 1 the
     * ancestor cap in onMeasure is skipped even if an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attrArray = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // bit 1 adjusts the height, bit 2 adjusts the width
        adjustHeight = (attrArray.getInt(0, 0) & 1) == 1;
        adjustWidth = (attrArray.getInt(0, 0) & 2) == 2;

        // -1 is the sentinel for "no ancestor named" and is what onMeasure tests for.
        relativeToId = attrArray.getResourceId(2, -1);
        widthRatio = attrArray.getFloat(3, 1f);
        heightRatio = attrArray.getFloat(1, 1f);

        // The TypedArray goes back for reuse here, so it must not be read after this call.
        attrArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Content sizes after padding. With an UNSPECIFIED spec the size may be 0, so these can be
        // negative; the UNSPECIFIED checks below keep such a side from limiting the scale.
        double mW = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double mH = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // limit the available size to a fraction of the size of the ancestor with the given id
        if (relativeToId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View otherView;
            // Walks up the parent chain to the first ancestor whose id matches. If none matches,
            // the available size is left as it is.
            for (ViewParent viewParent = getParent(); viewParent != null; viewParent = ((View) viewParent)
                    .getParent()) {
                if (((View) viewParent).getId() == relativeToId) {
                    otherView = (View) viewParent;
                    ViewGroup.LayoutParams lp = otherView.getLayoutParams();
                    double thatW = 0;
                    double thatH = 0;
                    if (lp != null) {
                        // A fixed layout width wins. For match_parent or wrap_content
                        // (non-positive values) the ancestor's last measured width is used.
                        // Example: width 1000, widthRatio 0.5 and horizontal padding 20 give 480.
                        thatW = lp.width > 0 ? lp.width : otherView.getMeasuredWidth();
                        thatW *= widthRatio;
                        thatW -= horizontalPadding;
                        if (lp.height > 0) {
                            thatH = lp.height;
                            thatH *= heightRatio;
                            thatH -= verticalPadding;
                        } else {
                            thatH = otherView.getMeasuredHeight();
                            thatH *= heightRatio;
                            thatH -= verticalPadding;
                        }
                        // The ancestor can only shrink the available size, never grow it, and a
                        // non-positive result is ignored.
                        if (thatW > 0 && mW > thatW)
                            mW = thatW;
                        if (thatH > 0 && mH > thatH)
                            mH = thatH;
                    }
                    // Only the nearest matching ancestor is used.
                    break;
                }
            }
        }


        Drawable d = getDrawable();

        if (d != null) {
            if (adjustHeight && adjustWidth) { // Keep width and height to
                // aspect ratio of image
                double origW = d.getIntrinsicWidth();
                double origH = d.getIntrinsicHeight();

                // A drawable with no intrinsic size reports a non-positive value, which gives no
                // ratio to keep.
                if (origW <= 0 || origH <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // A side with an unspecified size does not limit the factor.
                double wFactor = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY
                        : Math.abs(mW / origW);
                double hFactor = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY
                        : Math.abs(mH / origH);
                // The smaller factor keeps the image inside both limits. Example: 300x400
                // available and a 200x100 image give wFactor 1.5 and hFactor 4, so factor 1.5 and
                // a size of 300x150.
                double factor = Math.min(wFactor, hFactor);
                if (Double.isInfinite(factor))
                    factor = 1; // neither side is limited, so use the intrinsic size
                // Adding 0.5 before the int cast rounds to the nearest pixel.
                mW = (int) (origW * factor + 0.5);
                mH = (int) (origH * factor + 0.5);

                // Padding is added back because a spec covers the whole view, while mW and mH are
                // content sizes.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (mW) + horizontalPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (mH) + verticalPadding, MeasureSpec.EXACTLY));

            } else if (adjustHeight) { // Adjust height to the aspect ratio
                // of the image for the available width
                double origW = d.getIntrinsicWidth();

                if (origW <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                double origH = d.getIntrinsicHeight();
                // Example: 300 wide and a 200x100 image give a height of 150.
                mH = (int) (mW * origH / origW + 0.5);
                // The width spec passes through unchanged; only the height is forced EXACTLY.
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int) (mH) + verticalPadding, MeasureSpec.EXACTLY));

            } else if (adjustWidth) { // Adjust width to the aspect ratio
                // of the image for the available height
                double origH = d.getIntrinsicHeight();

                if (origH <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                double origW = d.getIntrinsicWidth();
                // Example: 400 high and a 200x100 image give a width of 800.
                mW = (int) (mH * origW / origH + 0.5);
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (mW) + horizontalPadding, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
