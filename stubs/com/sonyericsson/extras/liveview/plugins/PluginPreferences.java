/*
 * Stand-in for the LiveView SDK's preference activity (the SDK is not served): it shows the
 * plug-in's xml/preferences.
 */
package com.sonyericsson.extras.liveview.plugins;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PluginPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getResources().getIdentifier("preferences", "xml", getPackageName()));
	}
}
