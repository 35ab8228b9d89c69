/*
 * Tests ServicePreferences through Robolectric. open builds the activity and resumes it, and click
 * performs a preference click and returns the newest AlertDialog. press and choose finish a dialog
 * and drain the main looper, so onDialogClosed and its storage writes happen before the asserts.
 * Each test adds its own phone data through PhoneBook and reads results from the default
 * SharedPreferences. One test also starts Service to show that the stored group choices change
 * what is dialled.
 */
package net.fenrilix.intellego.liveview.contactcall;

import static com.sonyericsson.extras.liveview.plugins.LiveViewHost.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.SeekBar;

import com.commonsware.cwac.colormixer.ColorMixer;
import com.zaldavan.android.preference.ListPreferenceMultiSelect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import phone.PhoneBook;

/**
 * Opens ServicePreferences as the LiveView host does and edits it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicePreferencesTest {
	/**
	 * The same store that the screen and the service read, so the asserts see exactly what the
	 * dialogs persisted.
	 */
	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private final PhoneBook mPhone = PhoneBook.install();

	private ServicePreferences open() {
		return Robolectric.buildActivity(ServicePreferences.class).setup().get();
	}

	/** Clicks the dialog's button and lets it close. */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the posted dismiss and close handling that stores the value.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the item of a list preference's dialog, which then closes (its own dismiss is posted to a window that never shows here). */
	private static void choose(AlertDialog dialog, int item) {
		dialog.getListView().performItemClick(null, item, item);
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the preference and returns the dialog it opens. */
	private static AlertDialog click(ServicePreferences screen, String key) {
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
		// Relies on the click having shown its dialog synchronously, so the latest dialog is this
		// preference's.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theScreenListsThePhonesGroupsAndLocksTheExtrasWithoutALicence() {
		long family = mPhone.group("Family"), work = mPhone.group("Work");
		mPhone.contact("Boss", "5553333", Phone.TYPE_WORK, work);
		mPhone.contact("Mum", "5551111", Phone.TYPE_HOME, family);
		ServicePreferences screen = open();
		ListPreference group = (ListPreference) screen.findPreference("defaultGroup");
		assertArrayEquals(new CharSequence[] { "Family", "Work" }, group.getEntries());
		// Entries are the group titles and entry values are their ids as strings.
		assertArrayEquals(new CharSequence[] { "1", "2" }, group.getEntryValues());
		ListPreferenceMultiSelect exclude = (ListPreferenceMultiSelect) screen.findPreference("excludeGroup");
		assertArrayEquals(group.getEntries(), exclude.getEntries());
		assertTrue(group.isEnabled() && exclude.isEnabled());
		// With no licence present, the extras category stays disabled while clockMode stays
		// usable.
		assertFalse(screen.findPreference("extraCategory").isEnabled());
		assertTrue(screen.findPreference("clockMode").isEnabled());

		// Clicking a checkbox preference toggles it; usegroups starts true, so the click stores
		// false and disables both group preferences.
		click(screen, "usegroups");
		assertFalse(mPrefs.getBoolean("usegroups", true));
		assertFalse(group.isEnabled() || exclude.isEnabled());
	}

	@Test
	public void withNoGroupsNeitherGroupPreferenceIsAdded() {
		ServicePreferences screen = open();
		assertNull(screen.findPreference("defaultGroup"));
		assertNull(screen.findPreference("excludeGroup"));
	}

	@Test
	public void chosenDefaultAndExcludedGroupsAreWhatTheServiceUses() throws Exception {
		long family = mPhone.group("Family"), friends = mPhone.group("Friends"), work = mPhone.group("Work");
		mPhone.contact("Mum", "5551111", Phone.TYPE_HOME, family);
		mPhone.contact("Amy", "5550001", Phone.TYPE_MOBILE, friends);
		mPhone.contact("Boss", "5553333", Phone.TYPE_WORK, work);
		ServicePreferences screen = open();

		AlertDialog dialog = click(screen, "defaultGroup");
		// Position 2 is the third entry, Work, so its id is stored.
		choose(dialog, 2);
		assertEquals(Long.toString(work), mPrefs.getString("defaultGroup", null));

		dialog = click(screen, "excludeGroup");
		// Ticks Family, ticks Friends, then unticks Family, so only the Friends id is stored, with
		// no separator.
		dialog.getListView().performItemClick(null, 0, 0);
		dialog.getListView().performItemClick(null, 1, 1);
		dialog.getListView().performItemClick(null, 0, 0);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Long.toString(friends), mPrefs.getString("excludeGroup", null));
		assertArrayEquals(new String[] { Long.toString(friends) },
				ListPreferenceMultiSelect.parseStoredValue(mPrefs.getString("excludeGroup", null)));
		assertNull(ListPreferenceMultiSelect.parseStoredValue(""));

		Service service = Robolectric.buildService(Service.class).create().startCommand(0, 1).get();
		service.startPlugin();
		settle();
		// With Work as the default group, the service starts on Boss.
		assertEquals("5553333", ServiceTest.dial(service));
		service.button("right", false, true);
		settle();
		assertEquals("5551111", ServiceTest.dial(service)); // Work, then Family: Friends is skipped
	}

	@Test
	public void colourAndSliderDialogsStoreInts() {
		ServicePreferences screen = open();
		AlertDialog dialog = click(screen, "contactColor");
		ColorMixer mixer = (ColorMixer) shadowOf(dialog).getView();
		// The stored default is pure green, which the mixer shows when it opens.
		assertEquals(0xFF00FF00, mixer.getColor());
		((SeekBar) mixer.findViewById(R.id.red)).setProgress(0x12);
		((SeekBar) mixer.findViewById(R.id.blue)).setProgress(0x34);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// Green keeps the 0xFF it had from the default; red and blue take the new slider values.
		assertEquals(Color.rgb(0x12, 0xFF, 0x34), mPrefs.getInt("contactColor", 0));

		dialog = click(screen, "contactSize");
		SeekBar slider = (SeekBar) shadowOf(dialog).getView();
		// The slider opens at the stored default of 20 with a maximum of 60 taken from
		// android:max.
		assertEquals(20, slider.getProgress());
		assertEquals(60, slider.getMax());
		slider.setProgress(25);
		// Cancel leaves the stored 20 unchanged even though the slider moved.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(20, mPrefs.getInt("contactSize", 0));
		dialog = click(screen, "contactSize");
		((SeekBar) shadowOf(dialog).getView()).setProgress(25);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(25, mPrefs.getInt("contactSize", 0));

		dialog = click(screen, "contactRows");
		choose(dialog, 2);
		// Position 2 stores the entry value "3".
		assertEquals("3", mPrefs.getString("contactRows", null));
	}

	@Test
	public void restoreDefaultsWritesTheScreensDefaultsAndCloses() {
		ServicePreferences screen = open();
		// The snapshot is taken after open, once the screen's defaults are in the store, so it
		// holds exactly those defaults.
		Map<String, ?> defaults = new HashMap<String, Object>(mPrefs.getAll());
		// Changes three keys so that restoring has something to undo.
		mPrefs.edit().putString("defaultGroup", "1").putInt("clockSize", 44).putString("clockAlign", "2").commit();

		screen.findViewById(R.id.buttonDefault).performClick();
		assertEquals("Defaults restored", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// Comparing the whole map shows each changed key is back and no key was added or lost.
		assertEquals(defaults, mPrefs.getAll());
	}

	@Test
	public void donateOpensTheDonationAddress() {
		ServicePreferences screen = open();
		screen.findViewById(R.id.buttonDonate).performClick();
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Checks only the start of the donation link: scheme, host, path and command.
		assertTrue(view.getDataString().startsWith("https://www.paypal.com/cgi-bin/webscr?cmd=_donations"));
	}
}
