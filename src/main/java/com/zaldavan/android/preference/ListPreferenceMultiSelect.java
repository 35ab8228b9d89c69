/*
 * Turns a ListPreference into a multi-choice list while keeping its single string value.
 * onPrepareDialogBuilder splits the stored string and ticks each entry whose value appears in it.
 * Those ticks are kept in mClickedDialogEntries, which the dialog's click listener updates.
 * onDialogClosed joins the ticked values in entry order and stores them through setValue.
 */
package com.zaldavan.android.preference;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;

import java.util.Arrays;
import java.util.List;

/**
 * A list preference whose dialog ticks several entries. The chosen entry values are stored
 * together in one string, joined by SEPARATOR.
 */
public class ListPreferenceMultiSelect extends ListPreference {
	private static final String SEPARATOR = ",";

	/**
	 * Index-aligned with getEntryValues and rebuilt each time the dialog is prepared, so
	 * onDialogClosed relies on onPrepareDialogBuilder having run first.
	 */
	private boolean[] mClickedDialogEntries;

	public ListPreferenceMultiSelect(Context context) {
		super(context);
	}

	@Override
	protected void onPrepareDialogBuilder(Builder builder) {
		CharSequence[] entryValues = getEntryValues();
		String[] stored = parseStoredValue(getValue());
		List<String> chosen = Arrays.asList(stored != null ? stored : new String[0]);
		mClickedDialogEntries = new boolean[entryValues.length];
		for (int i = 0; i < entryValues.length; i++) {
			// Uses an exact string match, so a stored value that is not among the entry values is
			// dropped the next time the dialog is saved.
			mClickedDialogEntries[i] = chosen.contains(entryValues[i].toString());
		}
		builder.setMultiChoiceItems(getEntries(), mClickedDialogEntries,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mClickedDialogEntries[which] = isChecked;
					}
				});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			CharSequence[] entryValues = getEntryValues();
			StringBuilder value = new StringBuilder();
			// Joins in entry order, not click order; with values "1","2","3", ticking 0, then 1,
			// then unticking 0 leaves "2".
			for (int i = 0; i < entryValues.length; i++) {
				if (mClickedDialogEntries[i]) {
					if (value.length() > 0) {
						value.append(SEPARATOR);
					}
					value.append(entryValues[i]);
				}
			}
			// An empty string is stored when nothing is ticked, and parseStoredValue maps it back
			// to null.
			if (callChangeListener(value.toString())) {
				setValue(value.toString());
			}
		}
	}

	/**
	 * The stored entry values, or null when nothing is stored.
	 */
	public static String[] parseStoredValue(CharSequence value) {
		if (value == null || value.length() == 0) {
			return null;
		}
		// split drops trailing empty strings, so "1,2," gives two values.
		return value.toString().split(SEPARATOR);
	}
}
