/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic width-to-height proportion,
 * optionally capped at a fraction of an ancestor's size. The constructor reads a fit bit mask, an
 * ancestor id and two ratios from styled attributes. onMeasure takes the available content size
 * from the incoming measure specs minus padding, shrinks it to the ancestor caps when that
 * ancestor is found, and hands EXACTLY specs derived from the drawable's proportions to
 * ImageView's own measuring. With no drawable, no usable intrinsic size, or no fit bit set, it
 * measures exactly as a plain ImageView.
 */
package com.peldano.twice;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * This class scales an ImageView to fit its drawable's intrinsic aspect ratio, while not exceeding a certain
 * fraction of the width and/or height of an ancestor View with the specified id (ratioViewId).
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 1 of the fit attribute; when set alone, the height follows the available width.
	 */
	private final boolean fitWidth;
	/**
	 * Bit 2 of the fit attribute; with both bits set (fit value 3) the drawable is scaled to fit
	 * inside both bounds.
	 */
	private final boolean fitHeight;
	private final int ratioViewId;
	/**
	 * Fraction of the anchor's width this view may use; if both ratios stay at 1.0 the anchor cap
	 * is never applied.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fit is read as an integer bit mask: 1 sets only fitWidth, 2 only fitHeight, 3 both, 0
		// neither.
		fitWidth = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		fitHeight = (array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		// NO_ID means no anchor view; onMeasure skips the ancestor search in that case.
		ratioViewId = array.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// All values are read before recycling, since the TypedArray must not be used after this
		// call.
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		MeasureSpec.getMode(widthMeasureSpec);
		MeasureSpec.getMode(heightMeasureSpec);
		MeasureSpec.getSize(widthMeasureSpec);
		MeasureSpec.getSize(heightMeasureSpec);
		// Padding is removed so the fitting works on the content area, and it is added back when
		// the exact specs are built.
		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		// The spec size is used whatever the spec mode is.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// The ancestor search runs only when an anchor id was given and at least one ratio differs
		// from 1.
		if ((ratioViewId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
			View anchorView = null;
			View parentView = (View)this.getParent();
			// Walks up the parent chain and stops at the nearest ancestor whose id matches.
			while (parentView != null) {
				if (parentView.getId() == ratioViewId) {
					anchorView = parentView;
					break;
					}
				parentView = (View)parentView.getParent();
				}
			if (anchorView != null) {
				ViewGroup.LayoutParams lp = anchorView.getLayoutParams();
				if (lp != null) {
					// A positive layout width is a fixed pixel size and is used directly;
					// MATCH_PARENT and WRAP_CONTENT are negative, so the measured width is used
					// instead. Example: anchor measured 1000 wide, widthRatio 0.5, padding 20
					// gives 1000 * 0.5 - 20 = 480.
					double anchorMaxWidth = (lp.width > 0 ? lp.width : anchorView.getMeasuredWidth()) * widthRatio - paddingWidth;
					double anchorMaxHeight = (lp.height > 0 ? lp.height : anchorView.getMeasuredHeight()) * heightRatio - paddingHeight;
					// A cap can only shrink the bound, and a non-positive cap, such as one from an
					// anchor not yet measured, is ignored.
					if ((anchorMaxWidth > 0) && (maxWidth > anchorMaxWidth)) { maxWidth = anchorMaxWidth; }
					if ((anchorMaxHeight > 0) && (maxHeight > anchorMaxHeight)) { maxHeight = anchorMaxHeight; }
					}
				}
			}

		Drawable drawable = this.getDrawable();
		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
			}
		// Example: bounds 480 x 600 and a 200 x 100 drawable give scales 2.4 and 6.0; the smaller,
		// 2.4, wins, so the content becomes 480 x 240 before padding is added.
		if (fitWidth && fitHeight) {
			double intrinsicWidth = drawable.getIntrinsicWidth();
			double intrinsicHeight = drawable.getIntrinsicHeight();
			if ((intrinsicWidth <= 0) || (intrinsicHeight <= 0)) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
				}
			// abs keeps the scale non-negative when padding pushed a bound below zero.
			double scaleWidth = Math.abs(maxWidth / intrinsicWidth);
			double scaleHeight = Math.abs(maxHeight / intrinsicHeight);
			double scale = Math.min(scaleWidth, scaleHeight);
			// Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel
			// instead of truncating.
			super.onMeasure(MeasureSpec.makeMeasureSpec(paddingWidth + (int)(0.5 + scale * intrinsicWidth), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(paddingHeight + (int)(0.5 + scale * intrinsicHeight), MeasureSpec.EXACTLY));
			return;
			}
		if (fitWidth) {
			double intrinsicWidth = drawable.getIntrinsicWidth();
			if (intrinsicWidth <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
				}
			// The width spec is passed through unchanged; the height becomes maxWidth *
			// intrinsicHeight / intrinsicWidth, so a 480 bound and a 200 x 100 drawable give 240
			// plus vertical padding.
			super.onMeasure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(paddingHeight + (int)(0.5 + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth), MeasureSpec.EXACTLY));
			return;
			}
		if (fitHeight) {
			double intrinsicHeight = drawable.getIntrinsicHeight();
			if (intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
				}
			// Mirror of the width case: the width becomes maxHeight * intrinsicWidth /
			// intrinsicHeight plus horizontal padding, and the height spec is passed through.
			super.onMeasure(MeasureSpec.makeMeasureSpec(paddingWidth + (int)(0.5 + maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight), MeasureSpec.EXACTLY),
					heightMeasureSpec);
			return;
			}
		// With no fit bit set, the anchor caps computed above have no effect.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
