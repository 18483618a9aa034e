/*
 * Extends ImageView so a colour state list from an XML attribute, or one passed to setTintList, is
 * applied as a colour filter. The colour is chosen from the current drawable state. It is applied
 * again whenever the drawable state changes and the list is stateful.
 */
package com.mivorio.dev659582.app668617;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	/**
	 * Null means no tint is applied.
	 */
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode;

	public TintableImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// SRC_IN keeps the drawable's alpha but replaces its colours with the tint colour.
		tintMode = PorterDuff.Mode.SRC_IN;

		loadTintAttributes(context, attrs, 0);
	}

	public TintableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		tintMode = PorterDuff.Mode.SRC_IN;

		loadTintAttributes(context, attrs, defStyle);
	}

    private void loadTintAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        try {
            // A null context skips attribute loading. A Resources.NotFoundException is caught, so
            // the view keeps whatever tint was already set, which is null in the constructors.
            if (context != null) {
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A colour resource reference has a non-zero id and is resolved through
                // AppCompatResources. An inline colour value gives id 0 and is read directly.
                final int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintResId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintResId);
                }
                else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    private void applyTint() {
		if (tintList != null) {
			// The colour for the current state is picked; TRANSPARENT is used when no state in the
			// list matches.
			final int color = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);

	        setColorFilter(color, tintMode);
		}
	}

	/**
	 * Passing null clears the colour filter, while a non-null list is applied at once and the view
	 * is invalidated.
	 */
	public final void setTintList(final ColorStateList tintList, final PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;

		if (tintList != null) {
			final int color = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);

			super.setColorFilter(color, tintMode);
			invalidate();
		}
		else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// A non-stateful list gives the same colour in every state, so it is not applied again.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
