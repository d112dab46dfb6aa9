/*
 * An ImageView that sizes itself in onMeasure to keep its drawable's intrinsic proportions. The
 * constructor reads the adjust bits, an optional ancestor id and two ratios from XML attributes
 * once. onMeasure subtracts padding from the offered sizes and can cap them by a fraction of a
 * named ancestor's size. It then derives the height, the width or both from the drawable and
 * passes EXACTLY specs to ImageView.onMeasure. With no drawable, no adjust bit, or a non-positive
 * intrinsic size used as divisor, the original specs pass through unchanged.
 */
package com.mivorio.dev842139.app1061805;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Set from bit value 1 of the adjust attribute; onMeasure then derives the height from the
	 * width.
	 */
	private final boolean adjustHeight;
	/**
	 * Set from bit value 2; onMeasure derives the width from the height, and with both bits the
	 * drawable is scaled to fit inside both sizes.
	 */
	private final boolean adjustWidth;
	// Resource Id of the view that provides the boundary measurements.
	private final int parentId;
	/**
	 * Fractions of the ancestor's size used as caps in onMeasure; when both are 1.0 the ancestor
	 * is never looked up.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.AspectRatioImageView, defStyle, 0);
		
		// The adjust flags: bit 1 adjusts the height, bit 2 adjusts the width.
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		// Example: adjust = 3 sets both flags, while adjust = 2 gives 2 & 1 = 0, so only
		// adjustWidth is true.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// View.NO_ID means no ancestor cap; both ratios default to 1.0.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		double measuredWidth;
		double measuredHeight;
		double maxWidth = 0;
		double maxHeight = 0;
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		// Get max width
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		// Spec sizes are taken whatever the spec mode is, so AT_MOST and UNSPECIFIED sizes are
		// treated as bounds too.
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		if (this.parentId != View.NO_ID)
		{
			if ((widthRatio != 1.0) || (heightRatio != 1.0))
			{
				// Walks up from the direct parent to the first ancestor whose id equals parentId;
				// when none matches, no cap applies.
				View container = (View)getParent();
				while (container != null)
				{
					if (container.getId() == parentId)
					{
						ViewGroup.LayoutParams params = container.getLayoutParams();
						if (params != null)
						{
							// A positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
							// negative, so the ancestor's last measured size is used instead,
							// which is 0 before it has been measured.
							if (params.width > 0)
							{
								// Example: params.width 400, widthRatio 0.5 and padding 20 give
								// maxWidth 400 × 0.5 − 20 = 180.
								maxWidth = ((double)params.width * widthRatio) - paddingWidth;
							}
							else
							{
								maxWidth = ((double)container.getMeasuredWidth() * widthRatio) - paddingWidth;
							}
							if (params.height > 0)
							{
								maxHeight = ((double)params.height * heightRatio) - paddingHeight;
							}
							else
							{
								maxHeight = ((double)container.getMeasuredHeight() * heightRatio) - paddingHeight;
							}
							// A cap only lowers a size and only when it is positive, so a zero cap
							// from an unmeasured ancestor is ignored.
							if ((maxWidth > 0) && (measuredWidth > maxWidth))
							{
								measuredWidth = maxWidth;
							}
							if ((maxHeight > 0) && (measuredHeight > maxHeight))
							{
								measuredHeight = maxHeight;
							}
						}
						break;
					}
					// The window's root has no View parent, which ends the walk.
					container = container.getParent() instanceof View ? (View)container.getParent() : null;
				}
			}
		}
		
		Drawable drawable = getDrawable(); 
		if (drawable != null)
		{
			if ((adjustHeight) && (adjustWidth))
			{
				double w = (double)drawable.getIntrinsicWidth();
				double h = (double)drawable.getIntrinsicHeight();
				double scale;
				
				if ((w > 0) && (h > 0))
				{
					// Need to preserve the aspect ratio.
					double widthScale = Math.abs(measuredWidth / w);
					double heightScale = Math.abs(measuredHeight / h);					
					
					// The smaller scale fits the drawable inside both bounds. Example: 600×400
					// content and a 300×300 drawable give scales 2.0 and 1.333, so the content
					// becomes 400×400.
					scale = Math.min(widthScale, heightScale);
					
					// Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
					// back so the specs cover the whole view.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(h * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight)
			{
				// Adjust the height to match the aspect ratio
				double w = drawable.getIntrinsicWidth();
				if (w > 0)
				{
					// Example: content width 300 and a 640×480 drawable give 480 × 300 / 640 + 0.5
					// = 225.5, cast to 225. The width spec passes through unchanged, so an
					// ancestor cap changes only this computed height.
					int h = (int)((drawable.getIntrinsicHeight() * measuredWidth / w) + 0.5);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth)
			{
				// Adjust the width to match the aspect ratio
				double h = (double)drawable.getIntrinsicHeight();
				if (h > 0)
				{
					int w = (int)((drawable.getIntrinsicWidth() * measuredHeight / h) + 0.5);
					// Mirrors the height case: the height spec stays as given and only the width
					// is derived from it.
					super.onMeasure(MeasureSpec.makeMeasureSpec(w + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// Change nothing.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
