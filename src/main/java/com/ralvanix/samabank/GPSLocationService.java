/*
 * A started service that registers itself with the GPS provider when created and writes every fix
 * into the static location field, which any code in the process can read. The registration is
 * dropped when the service is destroyed.
 */
package com.ralvanix.samabank;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

/**
 * Listens to the GPS provider while it runs and keeps the newest fix in location.
 */
public class GPSLocationService extends Service implements LocationListener {

	public static Location location;

	private LocationManager manager;

	@Override
	public void onCreate() {
		super.onCreate();
		manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Seeding from the last known fix gives readers a value before the first update. With
		// none, the previous value is kept.
		Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last != null)
			location = last;
		// Zero time and zero distance ask for every fix. Updates come on the main looper, where
		// onCreate runs.
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	@Override
	public void onDestroy() {
		manager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		location = newLocation;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Never bound, only started, through Utility.checkGPS.
		return null;
	}
}
