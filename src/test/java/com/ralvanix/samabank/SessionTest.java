/*
 * Covers signing in, the Home screen's lists and signing out against the stub server. It checks
 * what the app keeps, the Login shared preferences and the static token, and also what the server
 * does, such as refusing a token after logout.
 */
package com.ralvanix.samabank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2 and 9: log in, the Home screen's lists, log out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTest {

	@Test
	public void goodLoginSavesTheSessionAndOpensHome() {
		LoginActivity login = signIn("ahmed@sama.sa", "riyadh2016");

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		// Login finishes itself, so Back does not lead to it again.
		assertTrue(login.isFinishing());
		SharedPreferences prefs = app.getSharedPreferences("Login", Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean("login_status", false));
		assertNotNull(LoginActivity.mToken);
		// The saved token must equal the static one that every request sends.
		assertEquals(LoginActivity.mToken, prefs.getString("login_token", null));
		// The userEmail key holds the bank name returned by the server, not the typed address.
		assertEquals("Riyad Bank", prefs.getString("userEmail", null));
	}

	@Test
	public void loginWorksOnADeviceWithoutTelephony() {
		// A null device id must not stop the login request.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		LoginActivity login = signIn("ahmed@sama.sa", "riyadh2016");

		assertEquals(Home.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyPasswordShowsTheErrorAndSendsNothing() {
		LoginActivity login = signIn("ahmed@sama.sa", "");

		assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.password)).getError().toString());
		// Validation stops before any request, so no token is set and nothing starts.
		assertNull(LoginActivity.mToken);
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		LoginActivity login = signIn("ahmed@sama.sa", "wrong-password");

		assertEquals("Invalid user name or password.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		// A refused login keeps the screen open for another try.
		assertFalse(login.isFinishing());
	}

	@Test
	public void homeShowsTheServersListsTheUserAndTheBanksLogo() {
		Home home = openHome();

		Spinner regions = (Spinner) home.findViewById(R.id.bankSpinner);
		// The seeded server gives three regions. The first is selected, and its database name is
		// stored in the static Home.dbSelected.
		assertEquals(3, regions.getAdapter().getCount());
		assertEquals("Riyadh", regions.getSelectedItem());
		assertEquals("sama_2016", Home.dbSelected);
		// The action bar title carries the signed-in user's name.
		assertTrue(home.getSupportActionBar().getTitle().toString().contains("Ahmed Al-Harbi"));
		ImageView logo = (ImageView) home.findViewById(R.id.bank_Logo);
		// The logo is checked by the drawable resource it was created from.
		assertEquals(R.drawable.riyad_bank, shadowOf(logo.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void logoutEndsTheSessionAndReturnsToLogin() throws Exception {
		Home home = openHome();
		String token = LoginActivity.mToken;

		shadowOf(home).clickMenuItem(R.id.action_logout);
		// Logout asks for confirmation first, and only the positive button ends the session.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// The default of true makes this check fail if the key were removed instead of set to
		// false.
		assertFalse(app.getSharedPreferences("Login", Context.MODE_PRIVATE).getBoolean("login_status", true));
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("token", token));
		pairs.add(new BasicNameValuePair("request-for", "sama-regions"));
		// Calls the API directly with the old token to show that the server no longer accepts it
		// after logout.
		JSONObject reply = new JSONObject(new RestApi().getResponse(home.getString(R.string.mApi), pairs));
		assertEquals("error", reply.getString("status"));
	}
}
