/*
 * Reads an optional tint attribute into a color state list and applies it as a color filter,
 * picking the color for the view's current drawable state; stateful lists are reapplied whenever
 * that state changes, and setTint swaps list and mode at runtime.
 */
package com.dalvofen.music.muslime;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An {@link ImageView} implementation that applies a tint color state list read from its attributes.
 */
public class TintableImageView extends ImageView {
	/**
	 * A null list leaves any existing color filter in place.
	 */
	private ColorStateList tintList; // null not to apply tint
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadStyledAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadStyledAttributes(context, attrs, defStyleAttr);
	}

	private void applyTint() {
		if (tintList != null) {
			// Falls back to transparent when no state in the list matches.
			setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
		}
	}

	private void loadStyledAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		if (context != null) {
			TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs,
					R.styleable.TintableImageView, defStyleAttr, 0);
			try {
				int resId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
				// A resource reference is resolved through AppCompatResources; otherwise the
				// attribute is read as an inline color or list.
				if (resId != 0) {
					tintList = AppCompatResources.getColorStateList(context, resId);
				} else {
					tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
				}
				applyTint();
			} catch (Resources.NotFoundException ignored) {
			} finally {
				// Runs even when a lookup throws, so the typed array is always released.
				array.recycle();
			}
		}
	}

	public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
		tintList = tint;
		tintMode = mode;
		if (tint != null) {
			super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
			invalidate();
		} else {
			// A null tint removes the filter entirely.
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only stateful lists can give a different color for a new state.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
