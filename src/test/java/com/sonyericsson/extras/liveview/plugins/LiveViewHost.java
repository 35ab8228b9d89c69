package com.sonyericsson.extras.liveview.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

/**
 * The LiveView host's side in the tests and the example: the watch a plug-in draws on, and a wait
 * for the screen its worker threads post.
 */
public final class LiveViewHost {
	private LiveViewHost() {
	}

	public static LiveViewAdapter watch(AbstractPluginService plugin) {
		return plugin.mLiveViewAdapter;
	}

	/** Waits up to three seconds for a posted screen, then runs what is due on the main thread. */
	public static void settle() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 3000;
		while (main.isIdle() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		main.idle();
	}
}
