/*
 * Stand-in for the LiveView SDK's plug-in service base class (the SDK is not served). It is not
 * the real SDK: it connects to the watch stand-in, LiveViewAdapter, in place of binding to the
 * LiveView application, and leaves the host's calls (startPlugin, button, screenMode, ...) to
 * whoever plays the host.
 */
package com.sonyericsson.extras.liveview.plugins;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

public abstract class AbstractPluginService extends Service
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected SharedPreferences mSharedPreferences = null;
	protected LiveViewAdapter mLiveViewAdapter = null;
	protected int mPluginId = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (mLiveViewAdapter == null) {
			mLiveViewAdapter = new LiveViewAdapter();
			// No service is bound here, so the connection callback runs at once with null for both
			// the component and the binder; a subclass gets nothing from either argument.
			onServiceConnectedExtended(null, null);
			startWork();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		onServiceDisconnectedExtended(null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (mLiveViewAdapter != null && "pluginEnabled".equals(key)) {
			if (prefs.getBoolean(key, true)) {
				startWork();
			} else {
				stopWork();
			}
		}
		onSharedPreferenceChangedExtended(prefs, key);
	}

	protected abstract boolean isSandboxPlugin();

	protected abstract void startWork();

	protected abstract void stopWork();

	protected abstract void onServiceConnectedExtended(ComponentName className, IBinder service);

	protected abstract void onServiceDisconnectedExtended(ComponentName className);

	protected abstract void onSharedPreferenceChangedExtended(SharedPreferences prefs, String key);

	protected abstract void startPlugin();

	protected abstract void stopPlugin();

	protected abstract void button(String buttonType, boolean doublepress, boolean longpress);

	protected abstract void displayCaps(int displayWidthPx, int displayHeightPx);

	protected abstract void onUnregistered() throws RemoteException;

	protected abstract void openInPhone(String openInPhoneAction);

	protected abstract void screenMode(int mode);
}
