package com.valtavel.read.assalehine;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. The available space can
 * be capped by a fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean useWidth;
    private final boolean useHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(final Context context, final AttributeSet atts) {
        this(context, atts, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet atts, final int defStyle) {
        super(context, atts, defStyle);
        final TypedArray attributes = context.obtainStyledAttributes(atts, R.styleable.AspectRatioImageView, defStyle, 0);
        // The sizing attribute is a bit set. Bit 1 sizes from the width and bit 2 from the height.
        // With both set (value 3), the drawable is fitted inside both limits.
        useWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectRatioSizing, 0) & 1) == 1;
        useHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspectRatioSizing, 0) & 2) == 2;
        // NO_ID means no reference ancestor, so onMeasure never walks the parents.
        referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Limits are the content box: the spec size minus padding. The spec mode is not consulted,
        // so an UNSPECIFIED spec of size 0 gives a negative limit.
        double widthLimit = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double heightLimit = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // try to put a limit for height and width
        if (referenceViewId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
	        // search in the parents for view with referenceViewId
	        ViewParent parent = this.getParent();
	        // The walk only runs when an id is set and at least one ratio differs from 1. With
	        // both ratios at 1 the ancestor is ignored.
	        View vRoot = parent instanceof View ? (View) parent : null;
	        while (vRoot != null) {
		        if (vRoot.getId() == referenceViewId) {
			        // root view found should define the size of the reference box
			        final ViewGroup.LayoutParams params = vRoot.getLayoutParams();
			        if (params != null) {
				        double widthReferenceLimit;
				        double heightReferenceLimit;
				        // in case root layout dimension is specified
				        if (params.width > 0) {
					        // Example: an ancestor 400 px wide with widthRatio 0.5 and 20 px of
					        // horizontal padding gives a limit of 180.
					        widthReferenceLimit = (params.width * widthRatio) - paddingWidth;
				        } else {
					        // take the measured dimensions
					        widthReferenceLimit = (vRoot.getMeasuredWidth() * widthRatio) - paddingWidth;
				        }
				        // do same for height
				        if (params.height > 0) {
					        heightReferenceLimit = (params.height * heightRatio) - paddingHeight;
				        } else {
					        // take the measured dimensions
					        heightReferenceLimit = (vRoot.getMeasuredHeight() * heightRatio) - paddingHeight;
				        }
				        // a positive reference limit applies only if it is smaller
				        if (widthReferenceLimit > 0d && widthLimit > widthReferenceLimit) {
					        widthLimit = widthReferenceLimit;
				        }
					    if (heightReferenceLimit > 0d && heightLimit > heightReferenceLimit) {
						    heightLimit = heightReferenceLimit;
					    }
			        }
			        // Only the nearest ancestor with the id is used. The walk stops there even
			        // when it has no layout params.
			        break;
		        }
		        // the topmost parent is not a View
		        parent = vRoot.getParent();
		        // The walk ends at the first parent that is not a View, so an id not found among
		        // the ancestors leaves the spec limits untouched.
		        vRoot = parent instanceof View ? (View) parent : null;
	        }
        }
        final Drawable d = getDrawable();
        if (d != null) {
            if (useWidth && useHeight) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                    // min scale to ensure result is contained in the specified width and height
                    final double widthScale = Math.abs(widthLimit / intrinsicWidth);
                    final double heightScale = Math.abs(heightLimit / intrinsicHeight);
                    // Taking the smaller scale keeps both sides within their limits. Example: a
                    // 200x100 drawable in 300x300 gives scales 1.5 and 3, so the result is
                    // 300x150.
                    final double scale = Math.min(widthScale, heightScale);
                    // response to the HW request
                    final double responseWidth = intrinsicWidth * scale + 0.5;
                    final double responseHeight = intrinsicHeight * scale + 0.5;
                    // Adding 0.5 before the int cast rounds to nearest for non-negative sizes.
                    // Padding is added back so the EXACTLY specs cover the whole view.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)responseWidth + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)responseHeight + paddingHeight, MeasureSpec.EXACTLY)
                    );
                } else {
                    // Drawables with no intrinsic size report -1, so default ImageView measuring
                    // is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidth) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0.0) {
                    final double intrinsicHeight = d.getIntrinsicHeight();
	                // response to the HW request
                    final double responseHeight = ((widthLimit * intrinsicHeight) / intrinsicWidth) + 0.5;
                    // Only the height is forced; the incoming width spec passes through. Example:
                    // limit 300 with a 200x100 drawable gives 150.5, which is cast to 150, plus
                    // vertical padding.
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)responseHeight + paddingHeight, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeight) {
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0.0) {
                    final double intrinsicWidth = d.getIntrinsicWidth();
	                // response to the HW request
                    final double responseWidth = ((heightLimit * intrinsicWidth) / intrinsicHeight) + 0.5;
                    // Mirror of the width case: the height spec passes through and only the width
                    // is forced.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)responseWidth + paddingWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a drawable there is no ratio, so plain ImageView measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
