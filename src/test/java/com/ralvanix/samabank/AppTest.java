/*
 * Base class for the Robolectric tests. Before each test it starts the stub server from a seed
 * file, sets a device id and clears the app's static state, and after each test it stops the
 * server. The helpers follow the user's path in order, signIn then openHome then search. Each
 * builds the next activity from the intent the previous screen started, because Robolectric
 * records started activities without launching them. Each also idles the main looper so the task
 * results are delivered.
 */
package com.ralvanix.samabank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.SamaServer;

/**
 * Starts the stub API server (stubs/) at the port of mApi for each test, plays the device's part
 * and walks the app's own screens from login on.
 */
public abstract class AppTest {

	protected SamaServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = new SamaServer("stubs/seed.txt");
		server.start(8089);
		// AsyncTasks run their background work at once; onPostExecute waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		// Gives the login screen a device id to read; a test can set it to null to act as a device
		// without telephony.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("350000000000011");
		// Statics outlive each test in the same process, so the lists, the picked date, the token
		// and the last fix are reset here.
		Home.items = null;
		Home.dbItems = null;
		Home.yearSelected = Home.monthSelected = Home.daySelected = 0;
		LoginActivity.mToken = null;
		GPSLocationService.location = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static void idle() {
		// Runs the queued main-looper work, which is where each AsyncTask's onPostExecute lands.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the credentials on the login screen, presses sign in and lets the login task end. */
	protected LoginActivity signIn(String user, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.email)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.sign_in_button).performClick();
		idle();
		return login;
	}

	/** Signs in as the Riyad Bank user and opens Home with the intent the login screen started. */
	protected Home openHome() {
		Intent intent = shadowOf(signIn("ahmed@sama.sa", "riyadh2016")).getNextStartedActivity();
		Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
		idle();
		return home;
	}

	/** Searches from Home with the given terminal id and opens TicketList with the intent Home started. */
	protected TicketList search(Home home, String terminalId) {
		((EditText) home.findViewById(R.id.etTerminalId)).setText(terminalId);
		home.findViewById(R.id.search_button).performClick();
		TicketList list = Robolectric.buildActivity(TicketList.class, shadowOf(home).getNextStartedActivity()).setup().get();
		idle();
		return list;
	}
}
