package net.fenrilix.intellego.liveview.contactcall;

import static com.sonyericsson.extras.liveview.plugins.LiveViewHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.sonyericsson.extras.liveview.plugins.LiveViewAdapter;
import com.sonyericsson.extras.liveview.plugins.LiveViewHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import phone.PhoneBook;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceTest {
	private PhoneBook mPhone;
	private Service mService;
	private LiveViewAdapter mWatch;

	@Before
	public void setUp() {
		mPhone = PhoneBook.install();
	}

	private void start() throws InterruptedException {
		mService = Robolectric.buildService(Service.class).create().startCommand(0, 1).get();
		mWatch = LiveViewHost.watch(mService);
		mService.startPlugin();
		settle();
	}

	private String dial() {
		Application app = RuntimeEnvironment.getApplication();
		mService.button("select", false, false);
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call.getData().getSchemeSpecificPart();
	}

	@Test
	public void startShowsTheDefaultGroup() throws Exception {
		long friends = mPhone.group("Friends");
		mPhone.contact("Ann", "5551234", Phone.TYPE_MOBILE, friends);
		start();
		Bitmap display = mWatch.getDisplay();
		assertEquals(LiveViewAdapter.SCREEN_AUTO, mWatch.getScreenState());
		assertEquals("5551234", dial());
	}
}
