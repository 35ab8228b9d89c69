/*
 * Compile stand-in for the platform's hidden telephony interface: only the endCall that
 * Service.cancelCall reaches by reflection. On a phone, and under Robolectric, the platform's own
 * class is loaded in its place.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
	boolean endCall() throws RemoteException;
}
