/*
 * An ImageView that sizes itself from its drawable's proportions. The constructor reads fit bits,
 * an optional ancestor id and two ratios from XML attributes into final fields. onMeasure takes
 * the content area the parent offers and may shrink it to a fraction of that ancestor's size. It
 * then builds exact measure specs that keep the drawable's aspect ratio along the fitted axes.
 * When no fit bit is set, or the drawable is absent or lacks the needed intrinsic size, the
 * incoming specs pass to ImageView unchanged.
 */
package com.mivorio.dev786971.tohami.app912521;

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
     * Id of the ancestor whose size caps the content area; -1 when the attribute is absent, which
     * turns the cap off.
     */
    private final int parentViewId;
    /**
     * Fractions of that ancestor's width and height, both 1 by default; the ancestor is only
     * looked for when at least one differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final boolean fitWidth;
    private final boolean fitHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
            R.styleable.AspectRatioImageView, defStyle, 0);
        // The fit flags: bit 0x01 fits the width, bit 0x02 fits the height
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x01) == 0x01;
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x02) == 0x02;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // TypedArrays are pooled, so this must run after every attribute has been read into the
        // fields.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int imageAndroidWidth;
        int imageAndroidHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();


        // Content area offered by the parent, without padding; later steps may only shrink it, and
        // padding is added back when the specs are built.
        double containerWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double containerHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        if (parentViewId != -1 && (widthRatio != 1d || heightRatio != 1d)) {
            // The walk ends at the root view, whose parent is no View.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View parentView = (View) parent;
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout size is used as is; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so those fall back to the ancestor's last measured size.
                        double parentWidth = layoutParams.width > 0 ? layoutParams.width : parentView.getMeasuredWidth();
                        double parentHeight = layoutParams.height > 0 ? layoutParams.height : parentView.getMeasuredHeight();
                        double stretchedWidth = parentWidth * widthRatio - paddingH;
                        double stretchedHeight = parentHeight * heightRatio - paddingV;
                        // The cap only ever shrinks the area and is ignored when not positive.
                        // Example: ancestor width 400, widthRatio 0.5 and paddingH 20 give 180, so
                        // an offered 300 becomes 180.
                        if (stretchedWidth > 0d && containerWidth > stretchedWidth)
                            containerWidth = stretchedWidth;
                        if (stretchedHeight > 0d && containerHeight > stretchedHeight)
                            containerHeight = stretchedHeight;
                    }
                    // Stops at the nearest ancestor with the id, even when it has no layout
                    // params.
                    break;
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                imageAndroidWidth = d.getIntrinsicWidth();
                imageAndroidHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so both sides must be positive
                // before a scale can be derived.
                if (imageAndroidWidth > 0 && imageAndroidHeight > 0) {
                    // calculate a new scale for the image
                    double scale = Math.min(Math.abs(containerWidth / imageAndroidWidth),
                            Math.abs(containerHeight / imageAndroidHeight));

                    // calculate new view dimension
                    imageAndroidWidth = (int) (imageAndroidWidth * scale + 0.5f);
                    // Adding 0.5 before the int cast rounds to nearest. Example: container 300x200
                    // and drawable 100x50 give scales 3 and 4; the smaller, 3, yields 300x150,
                    // which fits both sides.
                    imageAndroidHeight = (int) (imageAndroidHeight * scale + 0.5f);
                    // EXACTLY makes ImageView take this size, with the excluded padding added
                    // back.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(imageAndroidWidth + paddingH, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(imageAndroidHeight + paddingV, MeasureSpec.EXACTLY);
                } else {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
                }

                // set the new calculated image dimension
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (fitWidth) {
                imageAndroidWidth = d.getIntrinsicWidth();

                if (imageAndroidWidth > 0) {
                    // Only the height is derived; the width spec passes through as given. Example:
                    // container width 300 and a 200x100 drawable give a height of 150 plus
                    // vertical padding.
                    double newHeight = containerWidth * d.getIntrinsicHeight() / imageAndroidWidth;

                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (newHeight + 0.5d) + paddingV, MeasureSpec.EXACTLY);
                } else {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (fitHeight) {
                imageAndroidHeight = d.getIntrinsicHeight();

                if (imageAndroidHeight > 0) {
                    // Mirror of the width case: container height 150 and a 200x100 drawable give a
                    // width of 300 plus horizontal padding.
                    double newWidth = containerHeight * d.getIntrinsicWidth() / imageAndroidHeight;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (newWidth + 0.5d) + paddingH, MeasureSpec.EXACTLY);
                } else {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
