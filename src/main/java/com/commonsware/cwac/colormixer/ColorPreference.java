/*
 * Puts a ColorMixer inside a preference dialog. Each time the dialog opens, a fresh mixer is
 * created and seeded from mColor. Only a positive close that the change listener accepts copies
 * the mixer's colour into mColor and persists it as an int. The starting value comes from storage
 * or from the XML default, which falls back to 0.
 */
package com.commonsware.cwac.colormixer;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A preference whose dialog holds a ColorMixer; Set stores the mixed colour as an ARGB int.
 */
public class ColorPreference extends DialogPreference {
	private int mColor = 0;
	private ColorMixer mMixer;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(R.string.cwac_colormixer_set);
		setNegativeButtonText(R.string.cwac_colormixer_cancel);
	}

	@Override
	protected View onCreateDialogView() {
		mMixer = new ColorMixer(getContext());
		mMixer.setColor(mColor);
		return mMixer;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// If the listener rejects the colour, both mColor and storage stay unchanged.
		if (positiveResult && callChangeListener(mMixer.getColor())) {
			mColor = mMixer.getColor();
			persistInt(mColor);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		mColor = restorePersistedValue ? getPersistedInt(mColor) : (Integer) defaultValue;
		persistInt(mColor);
	}
}
