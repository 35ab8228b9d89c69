/*
 * Stand-in for the LiveView SDK's adapter and for the watch behind it (neither is served; this is
 * not the real device). It keeps the watch's 128x128 display, draws each image it is sent at its
 * place and remembers where it went and what the display then showed; it keeps the screen state
 * and counts vibrations.
 */
package com.sonyericsson.extras.liveview.plugins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class LiveViewAdapter {
	public static final int SCREEN_OFF = 0;
	public static final int SCREEN_ON = 1;
	public static final int SCREEN_AUTO = 2;

	private final Bitmap mDisplay = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
	private int mScreenState = SCREEN_AUTO;
	private int mVibrations = 0;
	private final List<Rect> mSent = new ArrayList<Rect>();
	private final List<Bitmap> mShown = new ArrayList<Bitmap>();

	public synchronized void sendImageAsBitmap(int pluginId, int x, int y, Bitmap bitmap) {
		new Canvas(mDisplay).drawBitmap(bitmap, x, y, null);
		mSent.add(new Rect(x, y, x + bitmap.getWidth(), y + bitmap.getHeight()));
		mShown.add(getDisplay());
	}

	public synchronized void screenOn(int pluginId) {
		mScreenState = SCREEN_ON;
	}

	public synchronized void screenOff(int pluginId) {
		mScreenState = SCREEN_OFF;
	}

	public synchronized void screenOnAuto(int pluginId) {
		mScreenState = SCREEN_AUTO;
	}

	public synchronized void vibrateControl(int pluginId, int delay, int time) {
		mVibrations++;
	}

	public synchronized Bitmap getDisplay() {
		return mDisplay.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** The place of each image sent, in order. */
	public synchronized List<Rect> getSent() {
		return new ArrayList<Rect>(mSent);
	}

	/** The display as it was after each image sent, in order. */
	public synchronized List<Bitmap> getShown() {
		return new ArrayList<Bitmap>(mShown);
	}

	public synchronized int getScreenState() {
		return mScreenState;
	}

	public synchronized int getVibrations() {
		return mVibrations;
	}
}
