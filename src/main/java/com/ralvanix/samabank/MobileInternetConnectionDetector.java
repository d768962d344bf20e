/*
 * Keeps a Context so callers can ask hasConnection repeatedly without passing one; the check
 * itself is Utility.hasConnection.
 */
package com.ralvanix.samabank;

import android.content.Context;

/**
 * Tells whether the device has a connected network, for screens that keep one detector.
 */
public class MobileInternetConnectionDetector {

	private Context context;

	public MobileInternetConnectionDetector(Context context) {
		this.context = context;
	}

	public boolean hasConnection() {
		return Utility.hasConnection(context);
	}
}
