/*
 * Static helpers for the screens. hasConnection guards the server calls, and checkGPS both tests
 * the GPS provider and starts GPSLocationService when it is on.
 */
package com.ralvanix.samabank;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * Checks shared by the screens: network, GPS, and a plain information alert.
 */
public class Utility {

	public static boolean hasConnection(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null and counts as offline, and a network that is still
		// connecting also gives false.
		return info != null && info.isConnected();
	}

	/**
	 * Returns whether the GPS provider is on. When it is, the location service is started so that
	 * it keeps the newest fix; when it is not, an alert offers the location settings unless quiet.
	 */
	public static boolean checkGPS(final Context context, boolean quiet) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Starting a service that is already running does not create it again, so calling this
			// on every check keeps a single listener.
			context.startService(new Intent(context, GPSLocationService.class));
			return true;
		}
		// This call returns false even if the user then turns GPS on from the settings, and
		// nothing here checks again.
		if (!quiet) {
			// Showing the alert needs a context that can host a dialog, such as an Activity.
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage("GPS is disabled. Please enable it in the location settings.");
			dialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
			dialog.setNegativeButton("Cancel", null);
			dialog.show();
		}
		return false;
	}

	public void infoAlert(Context context, String title, String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// A null listener lets OK simply dismiss the alert.
		dialog.setPositiveButton("OK", null);
		dialog.show();
	}
}
