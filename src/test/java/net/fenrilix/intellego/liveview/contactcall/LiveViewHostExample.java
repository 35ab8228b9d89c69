/*
 * Walks the plug-in service through a whole session under Robolectric and records each step rather
 * than asserting. Each step calls press or the service directly and then show. show waits through
 * settle, pauses for vibration threads and hands the current display to write. write numbers its
 * files through mStep, so output names depend on the order of the steps. shows classifies a frame
 * by sampling a single pixel against ServiceTest's colours.
 */
package net.fenrilix.intellego.liveview.contactcall;

import static com.sonyericsson.extras.liveview.plugins.LiveViewHost.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.View;

import com.sonyericsson.extras.liveview.plugins.LiveViewAdapter;
import com.sonyericsson.extras.liveview.plugins.LiveViewHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import phone.PhoneBook;

/**
 * The start: plays the LiveView host with a phone and a watch that are stand-ins. It fills the
 * phone, starts the plug-in's service as Android does, drives it as the host would, prints a line
 * per step and writes what the watch shows after each step to target/liveview/NN-step.png.
 * Run it with: mvn -q test -Dtest=LiveViewHostExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewHostExample {
	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * The output folder can be moved with the liveview.out system property; mkdirs in run creates
	 * it before the first write.
	 */
	private final File mOut = new File(System.getProperty("liveview.out", "target/liveview"));
	private Service mService;
	private LiveViewAdapter mWatch;
	/**
	 * Incremented before use, so the first file is 01-start.png.
	 */
	private int mStep = 0;

	@Test
	public void run() throws Exception {
		PhoneBook phone = PhoneBook.install();
		long family = phone.group("Family"), friends = phone.group("Friends");
		long mum = phone.contact("Mum", "5551111", Phone.TYPE_HOME, family);
		phone.number(mum, "5552222", Phone.TYPE_MOBILE, true);
		phone.photo(phone.contact("Dad", "5551212", Phone.TYPE_MOBILE, family), Color.rgb(70, 130, 180));
		phone.contact("Alexander Maximilian", "5550001", Phone.TYPE_WORK, friends);
		phone.contact("Bea", "5550002", Phone.TYPE_MOBILE, friends);
		phone.call("5550002", 1000L);
		phone.call("5559999", 2000L);
		mOut.mkdirs();

		// create followed by startCommand puts the service through the lifecycle calls the system
		// makes, and startPlugin can only be called after them.
		mService = Robolectric.buildService(Service.class).create().startCommand(0, 1).get();
		mWatch = LiveViewHost.watch(mService);
		mService.startPlugin();
		show("start");
		press("down", false, "next-contact");
		press("right", false, "next-number");
		press("right", true, "next-group");
		press("left", true, "previous-group");
		press("up", false, "previous-contact");
		press("left", true, "last-calls");
		press("down", false, "next-last-call");
		press("right", true, "first-group");

		// Mode 0 switches the screen off; with the default settings this brings up the clock and
		// schedules the alarm that is fired below.
		mService.screenMode(0);
		show("screen-off-clock");
		AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// Sends the scheduled alarm's PendingIntent by hand, in place of waiting a minute for the
		// clock redraw.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		show("clock-alarm");
		press("select", false, "back-to-contacts");

		mService.button("select", false, false);
		// Select starts a call activity; the number is read from that intent and fed back as the
		// outgoing-call broadcast the system would send.
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("select: the plug-in starts " + call.getAction() + " " + call.getData());
		mContext.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
				.putExtra(Intent.EXTRA_PHONE_NUMBER, call.getData().getSchemeSpecificPart()));
		settle();
		// The outgoing call posts two frames, the call sign and then the contacts screen, so the
		// second-to-last frame is the sign.
		write(mWatch.getShown().get(mWatch.getShown().size() - 2), "call-sign");
		show("outgoing-call");
		mService.screenMode(0);
		settle();
		press("select", false, "contacts-during-call"); // the call screen needs a licence
		TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Going off-hook and then idle is read as a finished call, which shows the stop sign and
		// then the contacts again.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		show("call-ended");

		// setup runs the activity to resumed; the decor view is then measured, laid out and drawn
		// at 480x800 by hand so there is a picture to save.
		Activity settings = Robolectric.buildActivity(ServicePreferences.class).setup().get();
		View root = settings.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		save(picture, new File(mOut, "settings.png"));
		System.out.println("settings screen: " + new File(mOut, "settings.png"));

		mService.stopPlugin();
		show("stop");
		// Advancing the main looper two seconds lets the posted clearing of the stop sign run, so
		// the last frame is blank.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		show("stopped");
	}

	private void press(String button, boolean longPress, String step) throws Exception {
		mService.button(button, false, longPress);
		show(step);
	}

	private void show(String step) throws Exception {
		settle();
		Thread.sleep(20); // lets a vibration thread finish before the count is printed
		write(mWatch.getDisplay(), step);
	}

	private void write(Bitmap display, String step) throws Exception {
		// Indexed by getScreenState, so states 0, 1 and 2 print as off, on and auto.
		String[] states = { "off", "on", "auto" };
		File file = new File(mOut, String.format("%02d-%s.png", ++mStep, step));
		// Scaled without filtering, so each watch pixel becomes a sharp 2x2 block.
		save(Bitmap.createScaledBitmap(display, 256, 256, false), file);
		System.out.printf("%-28s shows %-8s screen %-4s vibrations %d  %s%n", step, shows(display),
				states[mWatch.getScreenState()], mWatch.getVibrations(), file);
	}

	/** What the watch shows, told by its background or its sign. */
	private static String shows(Bitmap display) {
		int[] backgrounds = { ServiceTest.READY, ServiceTest.CLOCK, ServiceTest.CALL, ServiceTest.VOLUME,
				ServiceTest.CALL_SIGN, ServiceTest.STOP_SIGN, Color.BLACK };
		String[] names = { "contacts", "clock", "call", "volume", "call-sign", "stop-sign", "nothing" };
		// Pixel (1,64) gives the background at the left edge; when it is black the frame is either
		// blank or a sign on black, so the centre pixel is used instead.
		int corner = display.getPixel(1, 64) == Color.BLACK ? display.getPixel(64, 64) : display.getPixel(1, 64);
		for (int i = 0; i < backgrounds.length; i++) {
			// The first colour within 10 per channel wins; black comes last, so a blank frame
			// reads as nothing.
			if (ServiceTest.near(corner, backgrounds[i], 10)) {
				return names[i];
			}
		}
		return "?";
	}

	private static void save(Bitmap bitmap, File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
