/*
 * Registers a listener for a single GPS update and forwards that one fix to the caller's
 * LocationCallback.
 */
package com.ralvanix.samabank;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Asks the GPS provider for one fresh fix and hands it to the callback.
 */
public class SingleShotLocationProvider {

	public static interface LocationCallback {
		public void onNewLocationAvailable(Location location);
	}

	public static void requestSingleUpdate(Context context, final LocationCallback callback) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A null Looper delivers on the calling thread's looper, so the caller needs a thread with
		// one, such as the main thread. If no fix ever comes, the callback never runs.
		manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onNewLocationAvailable(location);
			}
		}, null);
	}
}
