/*
 * Follows the same dialog pattern as ColorPreference but with a bare SeekBar. The maximum is read
 * once from android:max and is 100 when that attribute is absent. Each dialog gets a new SeekBar
 * preset to mValue, and a positive close that the listener approves stores the progress.
 */
package com.weltavel.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A preference whose dialog holds a slider from 0 to android:max; OK stores its value as an int.
 */
public class SliderPreference extends DialogPreference {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final int mMax;
	private int mValue = 0;
	private SeekBar mSeekBar;

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attrs must not be null here, because this constructor is the only one.
		mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
	}

	@Override
	protected View onCreateDialogView() {
		mSeekBar = new SeekBar(getContext());
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mValue);
		return mSeekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && callChangeListener(mSeekBar.getProgress())) {
			mValue = mSeekBar.getProgress();
			persistInt(mValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, the fallback is mValue, which is still 0 at this point; writing the
		// value back means a default value becomes persisted as well.
		mValue = restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue;
		persistInt(mValue);
	}
}
