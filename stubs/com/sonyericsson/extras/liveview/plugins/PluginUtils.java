/*
 * Stand-in for the LiveView SDK's utilities (the SDK is not served): the place that centres a
 * bitmap on the watch's 128x128 screen.
 */
package com.sonyericsson.extras.liveview.plugins;

import android.graphics.Bitmap;

public final class PluginUtils {
	private PluginUtils() {
	}

	public static int centerX(Bitmap bitmap) {
		return (128 - bitmap.getWidth()) / 2;
	}

	public static int centerY(Bitmap bitmap) {
		return (128 - bitmap.getHeight()) / 2;
	}
}
