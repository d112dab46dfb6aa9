/*
 * Tints an ImageView's drawable with a color filter: a color or color state list read from the
 * TintableImageView tint attribute (or set through setTintList) is resolved for the current
 * drawable state and applied with tintMode. When a stateful list is set, drawableStateChanged
 * reapplies it so pressed or focused states change the color.
 */
package com.mivorio.dev842139.app1061805;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the drawable's alpha shape and replaces its color with the tint.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(final Context context, final AttributeSet attributeSet)
	{
		super(context, attributeSet);

		initAttributes(context, attributeSet, 0);
	}

	public TintableImageView(final Context context, final AttributeSet attributeSet, final int defStyle)
	{
		super(context, attributeSet, defStyle);

		initAttributes(context, attributeSet, defStyle);
	}

	private void initAttributes(final Context context, final AttributeSet attributeSet, final int defStyle)
	{
		if (context == null)
		{
			return;
		}

		try
		{
			TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attributeSet, ResourceIds.Styleables.TintableImageView, defStyle, 0);
			// A resource reference goes through AppCompatResources so color state list XML
			// resolves on older platforms; otherwise the attribute holds a literal color.
			final int colorId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);

			if (colorId != 0)
			{
				tintList = AppCompatResources.getColorStateList(context, colorId);
			}
			else
			{
				tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
			}
			// Recycled before applyTint; the array is not used after this point.
			typedArray.recycle();

			applyTint();
		}
		catch (final Resources.NotFoundException ex)
		{
			// Missing color resource: the view stays untinted.
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		// A stateless list gives one color for every state, so it needs no recomputation.
		if ((tintList != null) && tintList.isStateful())
		{
			applyTint();
		}
	}

	public final void setTintList(final ColorStateList tintList, final PorterDuff.Mode tintMode)
	{
		this.tintList = tintList;
		this.tintMode = tintMode;

		if (tintList != null)
		{
			// A state that no list entry matches gets color 0 (transparent), which under SRC_IN
			// hides the image.
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		}
		else
		{
			// A null list removes any existing filter; the given mode is still kept for later use.
			super.clearColorFilter();
		}
	}

	private void applyTint()
	{
		if (tintList != null)
		{
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}
}
