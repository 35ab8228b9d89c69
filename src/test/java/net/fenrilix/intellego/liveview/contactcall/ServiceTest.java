/*
 * Tests Service by driving it as the host would and inspecting the frames recorded by the adapter
 * it draws on. setUp fills PhoneBook with three groups; the contacts include one with two numbers,
 * one with a photo, one without a group and one without a number, and thirteen calls are logged.
 * start runs the service lifecycle and startPlugin, and each press waits through settle for the
 * frame that worker threads post. Results come from the number a select would dial, from colour
 * counts in screen regions compared with near, and from vibration counts, screen states, alarms,
 * receivers and unclosed resources.
 */
package net.fenrilix.intellego.liveview.contactcall;

import static com.sonyericsson.extras.liveview.plugins.LiveViewHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.sonyericsson.extras.liveview.plugins.LiveViewAdapter;
import com.sonyericsson.extras.liveview.plugins.LiveViewHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;

import phone.PhoneBook;

/**
 * Drives Service as the LiveView host does and reads what the watch stand-in shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceTest {
	// Backgrounds and signs of src/main/res/drawable.
	static final int READY = 0xFF1E1E1E, CLOCK = 0xFF0A1A3A, CALL = 0xFF0B2E13, VOLUME = 0xFF2A0E33;
	/**
	 * Sign colours are sampled at the centre pixel, while the backgrounds above are sampled at
	 * (1,64).
	 */
	static final int CALL_SIGN = 0xFF00C853, STOP_SIGN = 0xFFD50000;

	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Tests write settings here before start or between presses, and the service reads them from
	 * this same default store.
	 */
	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	private PhoneBook mPhone;
	private long mFamily, mFriends, mWork;
	private ServiceController<Service> mController;
	private Service mService;
	private LiveViewAdapter mWatch;

	@Before
	public void setUp() {
		mPhone = PhoneBook.install();
		mFamily = mPhone.group("Family");
		mFriends = mPhone.group("Friends");
		mWork = mPhone.group("Work");
		long mum = mPhone.contact("Mum", "5551111", Phone.TYPE_HOME, mFamily);
		mPhone.number(mum, "5552222", Phone.TYPE_MOBILE, true);
		// Friends holds Friend 1 to 7 with numbers 5550001 to 5550007, which the wrap and jump
		// tests count on.
		for (int i = 1; i <= 7; i++) {
			mPhone.contact("Friend " + i, "555000" + i, Phone.TYPE_MOBILE, mFriends);
		}
		mPhone.photo(mPhone.contact("Boss", "5553333", Phone.TYPE_WORK, mWork), Color.BLUE);
		// Solo has no group, so only the groups-off list reaches it.
		mPhone.contact("Solo", "5554444", Phone.TYPE_HOME);
		// A contact with no number, which the contact lists leave out.
		mPhone.contact("No number", null, 0, mWork);
		// Twelve calls to 5559010 through 5559021, dated 0 to 11 seconds, so 5559021 is the newest
		// of them.
		for (int i = 0; i <= 11; i++) {
			mPhone.call("55590" + (10 + i), 1000L * i);
		}
		// The newest call of all, to Mum's second number, so it heads the last-calls list.
		mPhone.call("5552222", 100000L);
	}

	private void start() throws InterruptedException {
		mController = Robolectric.buildService(Service.class).create().startCommand(0, 1);
		mService = mController.get();
		mWatch = LiveViewHost.watch(mService);
		mService.startPlugin();
		// Waits for the first frame that start posts.
		settle();
	}

	private void press(String button, boolean longPress) throws InterruptedException {
		mService.button(button, false, longPress);
		settle();
	}

	private String dial() {
		return dial(mService);
	}

	/** Select when idle: the number the plug-in calls. */
	static String dial(Service service) {
		// Select with no call in progress starts an ACTION_CALL activity; the number is the
		// scheme-specific part of its data URI.
		service.button("select", false, false);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call.getData().getSchemeSpecificPart();
	}

	static boolean near(int a, int b, int tolerance) {
		// Ignores alpha and requires each RGB channel to be within tolerance; for example,
		// 0xFF1E1E1E and 0xFF282828 differ by 10 in each channel and match at 10.
		return Math.abs(Color.red(a) - Color.red(b)) <= tolerance && Math.abs(Color.green(a) - Color.green(b)) <= tolerance
				&& Math.abs(Color.blue(a) - Color.blue(b)) <= tolerance;
	}

	/** Pixels in the rectangle close to the colour. */
	private static int count(Bitmap b, Rect r, int color) {
		int n = 0;
		for (int x = r.left; x < r.right; x++) {
			for (int y = r.top; y < r.bottom; y++) {
				// Tolerance 40 lets antialiased text edges count toward a rough pixel total.
				n += near(b.getPixel(x, y), color, 40) ? 1 : 0;
			}
		}
		return n;
	}

	private static boolean screen(Bitmap b, int background) {
		return near(b.getPixel(1, 64), background, 10);
	}

	private static boolean sign(Bitmap b, int color) {
		return near(b.getPixel(64, 64), color, 10);
	}

	/** Cursors and other resources that the service opened and has not closed. */
	private static long openedByTheService() {
		// Counts only close-guard reports whose stack passes through Service, ignoring resources
		// opened by Robolectric or by the test.
		return ShadowCloseGuard.getErrors().stream().filter(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(e -> e.getClassName().equals(Service.class.getName()))).count();
	}

	private void waitForVibrations(int n) throws InterruptedException {
		// Polls for up to about three seconds (600 times 5 ms) because vibrations come from
		// separate threads; the equality check then fails on both too few and too many.
		for (int i = 0; i < 600 && mWatch.getVibrations() < n; i++) {
			Thread.sleep(5);
		}
		assertEquals(n, mWatch.getVibrations());
	}

	/** The phone line as the contact screen draws it with the default settings. */
	private Bitmap phoneLine(String text) {
		TextDataProperty p = new TextDataProperty();
		p.setColor(0xFFFF0000);
		p.setInitFontSize(17);
		p.setPosY(127);
		p.setBorder(TextData.BORDER_BOTTOM);
		p.setSizeDecrease(20);
		p.setStroke(true);
		p.setText(text);
		TextData data = new TextData();
		// Reads the same preferences, so the expected line uses the same layout settings as the
		// service.
		data.init(mPrefs);
		data.addBitmapCenter(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.readybkg));
		data.composeMultiRow(p);
		LiveViewAdapter watch = new LiveViewAdapter();
		// Draws into a new adapter so that building the expected frame leaves the service's watch
		// untouched.
		data.sendMultiTextBitmap(watch, 0);
		return watch.getDisplay();
	}

	private void assertPhoneLine(String text) {
		Bitmap want = phoneLine(text), shown = mWatch.getDisplay();
		// Compares only rows 100 to 127, the phone-line band, pixel for pixel.
		for (int y = 100; y < 128; y++) {
			for (int x = 0; x < 128; x++) {
				assertEquals(text + " at " + x + "," + y, want.getPixel(x, y), shown.getPixel(x, y));
			}
		}
	}

	@Test
	public void startVibratesAndShowsTheDefaultGroup() throws Exception {
		// With Friends as the default group, Friend 1 is the first contact shown.
		mPrefs.edit().putString("defaultGroup", Long.toString(mFriends)).commit();
		start();
		waitForVibrations(1);
		Bitmap shown = mWatch.getDisplay();
		assertTrue(screen(shown, READY));
		// The group name, contact name and number are each found by counting their colour in their
		// own band: top, middle and bottom.
		assertTrue("group name", count(shown, new Rect(0, 0, 128, 16), 0xFF999999) > 10);
		assertTrue("contact name", count(shown, new Rect(0, 40, 128, 64), 0xFF00FF00) > 20);
		assertTrue("number", count(shown, new Rect(0, 105, 128, 128), 0xFFFF0000) > 20);
		// With autoScreenOff at its default, the screen state is auto.
		assertEquals(LiveViewAdapter.SCREEN_AUTO, mWatch.getScreenState());
		assertEquals("5550001", dial());
	}

	@Test
	public void photoReplacesTheNameAndShowPhotoOffBringsItBack() throws Exception {
		mPrefs.edit().putString("defaultGroup", Long.toString(mWork)).commit();
		start();
		// Boss's blue photo fills the middle, and no green name is drawn below it.
		assertTrue(near(mWatch.getDisplay().getPixel(64, 30), Color.BLUE, 10));
		assertEquals(0, count(mWatch.getDisplay(), new Rect(0, 40, 128, 64), 0xFF00FF00));
		mPrefs.edit().putBoolean("showphoto", false).commit();
		// Stepping away and back draws a new frame, which reads showphoto again.
		press("down", false);
		press("up", false);
		assertFalse(near(mWatch.getDisplay().getPixel(64, 30), Color.BLUE, 10));
		assertTrue(count(mWatch.getDisplay(), new Rect(0, 40, 128, 64), 0xFF00FF00) > 20);
	}

	@Test
	public void pluginDisabledShowsTheStopSignThenClears() throws Exception {
		mPrefs.edit().putBoolean("pluginEnabled", false).commit();
		start();
		// With the plug-in disabled, start shows only the stop sign, and presses do not change it.
		assertTrue(sign(mWatch.getDisplay(), STOP_SIGN));
		press("down", false);
		assertTrue(sign(mWatch.getDisplay(), STOP_SIGN));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After two seconds the sign is cleared to an all-black frame, and there was no start
		// vibration.
		assertEquals(128 * 128, count(mWatch.getDisplay(), new Rect(0, 0, 128, 128), Color.BLACK));
		assertEquals(0, mWatch.getVibrations());

		mPrefs.edit().putBoolean("pluginEnabled", true).commit();
		// Re-enabling is picked up from the preference change without another start, and it brings
		// back the contacts and the start vibration.
		settle();
		assertTrue(screen(mWatch.getDisplay(), READY));
		waitForVibrations(1);
	}

	@Test
	public void upAndDownStepThroughTheContactsAndWrap() throws Exception {
		mPrefs.edit().putString("defaultGroup", Long.toString(mFriends)).commit();
		start();
		// Starts at Friend 1; down gives Friend 2; two ups wrap from Friend 2 through Friend 1 to
		// Friend 7; down wraps back to Friend 1.
		press("down", false);
		assertEquals("5550002", dial());
		press("up", false);
		press("up", false);
		assertEquals("5550007", dial());
		press("down", false);
		assertEquals("5550001", dial());

		Set<Thread> running = Thread.getAllStackTraces().keySet();
		for (int i = 0; i < 50; i++) { // quicker than the worker threads: each step still counts
			mService.button("down", false, false);
		}
		// Joins only the threads started by the presses, so all 50 steps finish before the number
		// is read.
		for (Thread worker : Thread.getAllStackTraces().keySet()) {
			if (!running.contains(worker)) {
				worker.join(3000);
			}
		}
		settle();
		// Fifty steps over 7 contacts from index 0 land on index 50 mod 7 = 1, which is Friend 2.
		assertEquals("5550002", dial());
	}

	@Test
	public void longUpAndDownJumpFiveAndPastTheEndsLandOnTheOtherEnd() throws Exception {
		mPrefs.edit().putString("defaultGroup", Long.toString(mFriends)).commit();
		start();
		// A long down moves five: 1 + 5 = 6; five more from 6 would pass the end, so it lands on
		// the first; five up from 1 lands on the last, 7; 7 - 5 = 2.
		press("down", true);
		assertEquals("5550006", dial());
		press("down", true);
		assertEquals("5550001", dial());
		press("up", true);
		assertEquals("5550007", dial());
		press("up", true);
		assertEquals("5550002", dial());
	}

	@Test
	public void leftAndRightStepThroughTheNumbers() throws Exception {
		start();
		// Mum opens on her home number; right moves to her mobile number and another right wraps
		// back to the home one.
		assertPhoneLine("< h 5551111 >");
		press("right", false);
		assertPhoneLine("< M 5552222 >");
		assertEquals("5552222", dial());
		press("right", false);
		assertEquals("5551111", dial());
		press("left", false);
		assertEquals("5552222", dial());
	}

	@Test
	public void longLeftAndRightChangeGroupAndReachTheLastCalls() throws Exception {
		start();
		assertEquals("5551111", dial());
		// A long right moves to the next group, Friends, and its first contact.
		press("right", true);
		assertEquals("5550001", dial());
		press("left", true);
		press("left", true); // repeated within two seconds: ignored
		assertEquals("5551111", dial());
		press("up", false);
		press("left", true);
		// Past the first group: the ten newest distinct numbers, newest first, names looked up.
		assertEquals("5552222", dial());
		assertTrue("Mum", count(mWatch.getDisplay(), new Rect(0, 40, 128, 64), 0xFF00FF00) > 20);
		press("down", false);
		// Next comes 5559021, the newest of the twelve numbered calls.
		assertEquals("5559021", dial());
		// The list holds ten numbers, so after the one down above, nine more wrap back to the
		// first.
		for (int i = 0; i < 9; i++) {
			press("down", false);
		}
		assertEquals("5552222", dial());
		press("right", false); // no numbers to step through here
		assertEquals("5552222", dial());
		press("right", true); // back into the groups
		assertEquals("5551111", dial());
		press("down", false);
		press("left", true);
		press("down", false);
		press("left", true); // a further step wraps to the last group
		assertEquals("5553333", dial());
		press("down", false);
		press("right", true); // past the last group
		assertEquals("5552222", dial());
		mPrefs.edit().putBoolean("usegroups", false).commit();
		press("left", true); // groups off leaves the last calls for every contact with a number
		assertEquals("5553333", dial());
		mService.stopPlugin();
		assertEquals(0, openedByTheService()); // each cursor a step replaced was closed
	}

	@Test
	public void excludedGroupsAreSkippedAndGroupsOffListsEveryContactWithANumber() throws Exception {
		// With Family and Work excluded and lastCalls off, Friends is the only group, so long
		// presses in either direction stay on it.
		mPrefs.edit().putString("excludeGroup", mFamily + "," + mWork).putBoolean("lastCalls", false).commit();
		start();
		assertEquals("5550001", dial());
		press("right", true);
		press("down", false);
		press("right", true);
		assertEquals("5550001", dial());

		mPrefs.edit().putBoolean("usegroups", false).commit();
		press("left", true);
		// No group name is drawn when groups are off.
		assertEquals(0, count(mWatch.getDisplay(), new Rect(0, 0, 128, 16), 0xFF999999));
		// Lists every contact with a number in name order, from Boss to Solo, and then wraps to
		// Boss; Mum appears once, with her first number.
		String[] all = { "5553333", "5550001", "5550002", "5550003", "5550004", "5550005", "5550006",
				"5550007", "5551111", "5554444", "5553333" };
		for (String number : all) {
			assertEquals(number, dial());
			press("down", false);
		}
	}

	@Test
	public void dialShowsTheCallSignThenTheStopSignWhenTheCallEnds() throws Exception {
		start();
		waitForVibrations(1);
		assertEquals("5551111", dial());
		// Frame count before the call, so the frames the call adds can be indexed.
		int before = mWatch.getShown().size();
		Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551111");
		mContext.sendBroadcast(outgoing);
		settle();
		List<Bitmap> shown = mWatch.getShown();
		// The outgoing call adds the call sign and then the contacts screen, and causes a second
		// vibration.
		assertEquals(before + 2, shown.size());
		assertTrue(sign(shown.get(before), CALL_SIGN));
		assertTrue(screen(shown.get(before + 1), READY));
		waitForVibrations(2);

		TelephonyManager phone = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Off-hook and then idle ends the call, adding the stop sign, the contacts again and a
		// third vibration.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		settle();
		shown = mWatch.getShown();
		assertEquals(before + 4, shown.size());
		assertTrue(sign(shown.get(before + 2), STOP_SIGN));
		assertTrue(screen(shown.get(before + 3), READY));
		waitForVibrations(3);
	}

	@Test
	public void screenOffShowsTheClockThatTheAlarmRedrawsAndSelectGoesBack() throws Exception {
		start();
		mService.screenMode(0);
		settle();
		assertTrue(screen(mWatch.getDisplay(), CLOCK));
		assertTrue("time", count(mWatch.getDisplay(), new Rect(0, 49, 128, 80), 0xFF999999) > 20);
		// The clock keeps the screen on rather than auto.
		assertEquals(LiveViewAdapter.SCREEN_ON, mWatch.getScreenState());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The redraw alarm repeats every minute, and each firing adds exactly one frame.
		assertEquals(60000L, alarm.interval);
		int frames = mWatch.getShown().size();
		alarm.operation.send();
		settle();
		assertEquals(frames + 1, mWatch.getShown().size());
		assertTrue(screen(mWatch.getDisplay(), CLOCK));

		press("select", false);
		assertTrue(screen(mWatch.getDisplay(), READY));
		// Leaving the clock cancels its alarm.
		assertNull(alarms.peekNextScheduledAlarm());

		mService.screenMode(0);
		mService.screenMode(0); // clock, then off
		// Mode 1 after off brings the clock back rather than the contacts.
		mService.screenMode(1);
		settle();
		assertTrue(screen(mWatch.getDisplay(), CLOCK));
		mPrefs.edit().putBoolean("clockMode", false).commit();
		// Turning clockMode off while the clock is shown sets the screen off at once.
		assertEquals(LiveViewAdapter.SCREEN_OFF, mWatch.getScreenState());
		mService.screenMode(0);
		// With clockMode off, an off-and-on cycle returns to the contacts instead of the clock.
		mService.screenMode(1);
		settle();
		assertTrue(screen(mWatch.getDisplay(), READY));
	}

	@Test
	public void clockModeOffLeavesTheScreenOff() throws Exception {
		mPrefs.edit().putBoolean("clockMode", false).commit();
		start();
		mService.screenMode(0);
		settle();
		// With clock mode off, screen off draws an all-black frame and schedules no alarm.
		assertEquals(128 * 128, count(mWatch.getDisplay(), new Rect(0, 0, 128, 128), Color.BLACK));
		assertNull(shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
	}

	@Test
	public void selectOnTheClockDuringACallShowsTheContactsWithoutTheCallScreen() throws Exception {
		mPrefs.edit().putString("defaultGroup", Long.toString(mFriends)).commit();
		start();
		dial();
		mContext.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550001"));
		settle();
		mService.screenMode(0);
		settle();
		press("select", false); // the call screen is for a licensed user only
		assertTrue(screen(mWatch.getDisplay(), READY));
		press("down", false);
		// The contact list kept its place at Friend 1, so down gives Friend 2.
		assertEquals("5550002", dial());
	}

	@Test
	public void stopReleasesEverythingAndShowsTheStopSign() throws Exception {
		start();
		dial();
		mContext.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551111"));
		settle();
		waitForVibrations(2);
		mService.screenMode(0);
		settle();
		// Stopping during a call with the clock up must still cancel the alarm, unregister the
		// receivers and call listener, show the stop sign and return the screen to auto.
		mService.stopPlugin();
		assertTrue(sign(mWatch.getDisplay(), STOP_SIGN));
		assertEquals(LiveViewAdapter.SCREEN_AUTO, mWatch.getScreenState());
		assertNull(shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		TelephonyManager phone = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int frames = mWatch.getShown().size();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE); // the call listener is gone
		settle();
		assertEquals(frames, mWatch.getShown().size());
		// The stop itself adds no vibration; only the start and the call vibrated.
		assertEquals(2, mWatch.getVibrations());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(128 * 128, count(mWatch.getDisplay(), new Rect(0, 0, 128, 128), Color.BLACK));
	}

	@Test
	public void destroyReleasesTheReceiver() throws Exception {
		start();
		// Destroying the service without stopPlugin must also unregister the receiver and show the
		// stop sign.
		mController.destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		assertTrue(sign(mWatch.getDisplay(), STOP_SIGN));
	}

	@Test
	public void settingsTakeEffectOnTheNextFrameAndScreenSettingsAtOnce() throws Exception {
		start();
		// Sets the phone line to blue with align 0; the frame on the watch does not change until
		// the next one is drawn.
		mPrefs.edit().putInt("phoneColor", 0xFF0000FF).putString("phoneAlign", "0").commit();
		assertEquals(0, count(mWatch.getDisplay(), new Rect(0, 105, 128, 128), 0xFF0000FF)); // not before the next frame
		press("right", false);
		Bitmap shown = mWatch.getDisplay();
		assertEquals(0, count(shown, new Rect(0, 105, 128, 128), 0xFFFF0000));
		// With align 0, the blue text appears within the first 20 columns and no red remains.
		assertTrue(count(shown, new Rect(0, 105, 20, 128), 0xFF0000FF) > 10);

		mPrefs.edit().putBoolean("autoScreenOff", false).commit();
		// Screen-state settings apply at once, without a new frame.
		assertEquals(LiveViewAdapter.SCREEN_ON, mWatch.getScreenState());
		mPrefs.edit().putBoolean("autoScreenOff", true).commit();
		assertEquals(LiveViewAdapter.SCREEN_AUTO, mWatch.getScreenState());
	}

	@Test
	public void optimizedTransferSendsOnlyTheChangedRectangle() throws Exception {
		mPrefs.edit().putBoolean("optimizeTransfer", true).commit();
		start();
		// The first frame after start sends the whole 128x128 area.
		assertEquals(new Rect(0, 0, 128, 128), mWatch.getSent().get(mWatch.getSent().size() - 1));
		press("right", false);
		List<Rect> sent = mWatch.getSent();
		Rect changed = sent.get(sent.size() - 1);
		// A change to the number alone sends a rectangle inside the bottom rows that is narrower
		// than the screen.
		assertTrue(changed.toString(), changed.top > 100 && changed.bottom == 128 && changed.width() < 128);
		assertPhoneLine("< M 5552222 >");
		press("down", false); // Mum, the only one in her group, with her first number
		int frames = mWatch.getSent().size();
		press("down", false); // the same frame again: nothing is sent
		assertEquals(frames, mWatch.getSent().size());
	}

	@Test
	public void theLicenceRefusesWithoutAKeyFileAndWithKeysThatDoNotMatch() throws Exception {
		// Without a key file, the check refuses.
		assertFalse(Service.checkUser(mContext));
		// Supplies the phone-state permission, an account and a device id, so those lookups have
		// values and the refusals below depend on the key lines.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf(AccountManager.get(mContext)).addAccount(new Account("owner@example.com", "com.google"));
		shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		File lic = new File(Environment.getExternalStorageDirectory(), ".LVPlugins/account.lic");
		lic.getParentFile().mkdirs();
		// A 128-byte key from a fixed seed, so each run writes the same lines, and it is expected
		// not to match.
		byte[] key = new byte[128];
		new Random(1).nextBytes(key);
		String wrong = Base64.encodeToString(key, Base64.NO_WRAP);
		// Lines with prefix 1 or 2, with no prefix, and with text that is not Base64 must all be
		// refused, each written to the file on its own.
		for (String line : new String[] { "1*" + wrong, "2*" + wrong, wrong, "1*not base64!" }) {
			FileWriter out = new FileWriter(lic);
			out.write(line + "\n");
			out.close();
			assertFalse(line, Service.checkUser(mContext));
		}
	}
}
