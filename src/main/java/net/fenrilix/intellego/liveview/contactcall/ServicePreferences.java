/*
 * Builds the plugin's settings activity. onCreate lets the parent set up its preference screen,
 * adds two group pickers filled from the contacts group query, then swaps in a layout with two
 * buttons. One button opens a fixed URI in a viewing activity. The other writes a fixed set of
 * default values into the default shared preferences and closes the activity once the write
 * succeeds. Both pickers share one pair of label and value arrays, so each label lines up with the
 * group ID stored for it, and both are tied to the "usegroups" preference through setDependency.
 */
package net.fenrilix.intellego.liveview.contactcall;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.sonyericsson.extras.liveview.plugins.PluginPreferences;
import com.zaldavan.android.preference.ListPreferenceMultiSelect;

import java.util.ArrayList;
import java.util.List;

/**
 * Plugin preferences.
 */
public class ServicePreferences extends PluginPreferences {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// createPreferenceHierarchy reads the screen that super.onCreate set up and adds to it, so
		// it must run after the call above.
		setPreferenceScreen(createPreferenceHierarchy());
		
		// The buttons below are looked up in this layout, so findViewById would not find them
		// before this call.
		setContentView(R.layout.pref);
		
        Button donate = (Button)findViewById(R.id.buttonDonate);
        donate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Uri uri = Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=YOUR_PAYPAL_BUTTON_ID&lc=GB&item_name=Jan%20Example&item_number=AM&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donate_SM%2egif%3aNonHosted");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        Button buttonDefault = (Button)findViewById(R.id.buttonDefault);
        buttonDefault.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Writes go to the same default shared preferences that hold the preference
            	// screen's values.
            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            	Editor editor = prefs.edit();
            	// Passing null to putString removes the key, so both stored group choices are
            	// cleared rather than set to a value.
            	editor.putBoolean("pluginEnabled", true);
            	editor.putString("defaultGroup",null);
            	editor.putString("excludeGroup",null);
            	
            	editor.putBoolean("showphoto", true);
            	editor.putBoolean("showgroupnames", true);
            	editor.putBoolean("showcontactname", false);
            	editor.putBoolean("usegroups", true);
            	editor.putBoolean("clockMode", true);
            	editor.putBoolean("autoScreenOff", true);
            	editor.putBoolean("vibrate", true);
            	editor.putBoolean("callScreen", true);
            	editor.putBoolean("inCallVolume", true);
            	editor.putBoolean("lastCalls", true);
            	editor.putBoolean("buttonHints", true);
            	editor.putBoolean("optimizeTransfer", false);

            	// Sizes, positions and colours are stored as ints, while align, border and row
            	// settings are stored as strings; reading a key back with the other type throws
            	// ClassCastException.
            	editor.putInt("groupColor", -6710887);
            	editor.putInt("contactColor", -16711936);
            	editor.putInt("phoneColor", -65536);
            	editor.putInt("groupSize", 12);
            	editor.putInt("contactSize", 20);
            	editor.putInt("phoneSize", 17);
            	editor.putInt("photoSize", 96);
            	editor.putInt("groupPosition", 1);
            	editor.putInt("contactPosition", 40);
            	editor.putInt("phonePosition", 127);
            	editor.putInt("photoPosition", 16);
            	editor.putString("groupAlign", "1");
            	editor.putString("contactAlign", "1");
            	editor.putString("phoneAlign", "1");
            	editor.putString("photoAlign", "1");
            	editor.putString("groupBorder", "top");
            	editor.putInt("groupSizeDecrease", 10);
            	editor.putString("contactBorder", "top");
            	editor.putString("contactRows", "2");
            	editor.putInt("contactSizeDecrease", 10);
            	editor.putString("phoneBorder", "bottom");
            	editor.putInt("phoneSizeDecrease", 20);
            	editor.putString("photoBorder", "top");

            	editor.putInt("clockColor", -6710887);
            	editor.putInt("clockSize", 30);
            	editor.putInt("clockPosition", 49);
            	editor.putString("clockAlign", "1");
            	editor.putString("clockBorder", "top");

            	// commit writes synchronously and returns false on failure, in which case no
            	// message is shown and the activity stays open.
            	if (editor.commit()) {
	               	Toast.makeText(getApplicationContext(), R.string.restore_text, Toast.LENGTH_SHORT).show();
               	
	               	ServicePreferences.this.finish();
	            }
        	}
        });
}

	/**
	 * Returns the existing screen after adding the group pickers to it. If the group query has no
	 * rows, no pickers are added.
	 */
	private PreferenceScreen createPreferenceHierarchy() {

		PreferenceScreen preferenceScreen = this.getPreferenceScreen();
		
        Cursor query = Service.getGroup(getContentResolver());

        List<String> entries = new ArrayList<String>();
        List<String> entryValues = new ArrayList<String>(); 
        
        // On an empty cursor the loop is skipped, but the cursor is still closed below.
        if (query.moveToFirst()) {
        		do {
        			String s; 
        			int index;

        			// Each row appends exactly one value and one label, which keeps the two lists
        			// index-aligned. The stored value is the group _ID as a string.
        			index = query.getColumnIndex(ContactsContract.Groups._ID);
        			entryValues.add(Integer.toString(query.getInt(index)));       		
        			index = query.getColumnIndex(ContactsContract.Groups.SYSTEM_ID);
        			s = query.getString(index);
        			// Rows with no SYSTEM_ID fall back to their TITLE as the label. A row with
        			// SYSTEM_ID null and a title set shows the title.
        			if (s == null) {
        				index = query.getColumnIndex(ContactsContract.Groups.TITLE);
        				s = query.getString(index);
        			}  
        			entries.add(s);
        		} while (query.moveToNext());

  				String[] entriesArray = new String[entries.size()];
  				String[] entryValuesArray = new String[entryValues.size()];

  				entries.toArray(entriesArray);
  				entryValues.toArray(entryValuesArray);

  				// The single-choice picker stores one group ID under "defaultGroup".
  				ListPreference listPref = new ListPreference(this);
				listPref.setEntries(entriesArray);
				listPref.setEntryValues(entryValuesArray);
  				listPref.setDialogTitle(R.string.title_group_preference);
  				listPref.setKey("defaultGroup");
  				listPref.setTitle(R.string.title_group_preference);
  				listPref.setSummary(R.string.summary_group_preference);
  				listPref.setOrder(4);
  				preferenceScreen.addPreference(listPref);

	  			// The multi-select picker uses the same arrays and stores its choice under
	  			// "excludeGroup".
	  			ListPreferenceMultiSelect excludePref = new ListPreferenceMultiSelect(this);
				excludePref.setEntries(entriesArray);
				excludePref.setEntryValues(entryValuesArray);
				excludePref.setDialogTitle(R.string.title_exclude_preference);
  				excludePref.setKey("excludeGroup");
  				excludePref.setTitle(R.string.title_exclude_preference);
  				excludePref.setSummary(R.string.summary_exclude_preference);
  				excludePref.setOrder(5);
  				preferenceScreen.addPreference(excludePref);

  				// This is called after both pickers are added, so "usegroups" must already exist
  				// on this screen for the dependency to resolve.
  				listPref.setDependency("usegroups");
				excludePref.setDependency("usegroups");
        }
        query.close();

    	// "extraCategory" must be defined on the screen, or this lookup returns null. Its enabled
    	// state comes from Service.checkUser.
    	Preference extraCategory = preferenceScreen.findPreference("extraCategory");
    	extraCategory.setEnabled(Service.checkUser(getApplicationContext()));
		return preferenceScreen;
	}	
}
