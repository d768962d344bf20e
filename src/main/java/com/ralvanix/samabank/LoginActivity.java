package com.ralvanix.samabank;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends Activity {

	/**
	 * A dummy authentication store containing known user names and passwords.
	 */
	private static final String[] DUMMY_CREDENTIALS = new String[] { "foo@example.com:hello", "bar@example.com:world" };

	/**
	 * Keep track of the login task to ensure we can cancel it if requested.
	 */
	private UserLoginTask mAuthTask = null;

	// UI references.
	private EditText mEmailView;
	private EditText mPasswordView;
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;
	private String mIMEI;
	/**
	 * These fixed coordinates are sent with every login request. Nothing in this class updates
	 * them.
	 */
	private String mLatitude = "28.6456356";
	private String mLongitude = "77.4356345";
	private String tag;
	/**
	 * Set on successful login and saved to preferences by setLoginStatus.
	 */
	public static String userName = "", userBankName = "";
	/**
	 * The default email to populate the email field with.
	 */
	public final static String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";
	// Values for email and password at the time of the login attempt.
	private String mEmail;
	private String mPassword;
	
	/**
	 * The token is static, so it outlives this activity after finish().
	 */
	public static String mToken = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		this.tag = this.getComponentName().getClassName();
		// Set up the login form.
		mEmail = getIntent().getStringExtra(EXTRA_EMAIL);
		mEmailView = (EditText) findViewById(R.id.email);
		mEmailView.setText(mEmail);
		
		Utility.checkGPS(this, false);
		

		TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A device without telephony has no id, so an empty one is compared below and sent with the
		// login request.
		this.mIMEI = mgr.getDeviceId();
		if (this.mIMEI == null) this.mIMEI = "";
		Log.e(tag, "mIMEI:" + this.mIMEI);

		mPasswordView = (EditText) findViewById(R.id.password);

		if (this.mIMEI.equals("000000000000000") || this.mIMEI.equals("350000000000011")
				|| this.mIMEI.equals("350000000000029") || this.mIMEI.equals("350000000000037")) {

		} else if (this.mIMEI.equals("350000000000045")) {

		}

		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// IME_NULL is the Enter key of a hardware keyboard. Returning true consumes the
				// action.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					if (Utility.hasConnection(LoginActivity.this))
						attemptLogin();
					else
						Toast.makeText(LoginActivity.this, "Please check the internet connection", Toast.LENGTH_SHORT).show();
					return true;
				}
				return false;
			}
		});

		
		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (Utility.hasConnection(LoginActivity.this))
					attemptLogin();
				else
					Toast.makeText(LoginActivity.this, "Please check the internet connection", Toast.LENGTH_SHORT).show();

			}
		});

	}

	/**
	 * Attempts to sign in or register the account specified by the login form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() {
		// Only one login runs at a time. mAuthTask is cleared again in onPostExecute and
		// onCancelled.
		if (mAuthTask != null) {
			return;
		}

		// Reset errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);

		// Store values at the time of the login attempt.
		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password, if the user entered one.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		} else if (mPassword.length() < 4) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(mEmail)) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Hide the keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);

			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
			showProgress(true);
			mAuthTask = new UserLoginTask();
			// Because execute() runs serially on API 11 and later, this task can wait behind other
			// AsyncTasks.
			mAuthTask.execute((Void) null);
		}
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {

		int shortAnimTime;
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Both views are made visible first so the fade can be seen. The listeners set the
			// final visibility when the animation ends.
			mLoginStatusView.setVisibility(View.VISIBLE);
			mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
						}
					});

			mLoginFormView.setVisibility(View.VISIBLE);
			mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Posts the credentials, device id and fixed coordinates to the mApi endpoint, then reads the
	 * token from the JSON reply.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		private String response,errorMessage;
		private ArrayList<NameValuePair> pairs;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Built on the UI thread from values captured in attemptLogin; every value is trimmed.
			pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("request-for", "sama-login"));
			pairs.add(new BasicNameValuePair("user_name", mEmail.trim()));
			pairs.add(new BasicNameValuePair("password", mPassword.trim()));
			pairs.add(new BasicNameValuePair("imei", mIMEI.trim()));
			pairs.add(new BasicNameValuePair("latitude", mLatitude.trim()));
			pairs.add(new BasicNameValuePair("longitude", mLongitude.trim()));
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			String mURL = LoginActivity.this.getResources().getString(R.string.mApi);

			try {
				response = new RestApi().getResponse(mURL, pairs);
				Log.e(tag, "Response length:" + response.length());

				JSONObject responseObject = new JSONObject(response);

				// Success needs status "ok" in any letter case. A missing key in "data" throws
				// JSONException, which ends in false.
				if (responseObject.getString("status").equalsIgnoreCase("ok")) {
					mToken = responseObject.getJSONObject("data").getString("token");
					userName = responseObject.getJSONObject("data").getString("admin_name");
					// With org.json, a JSON null comes back as the string "null", which is stored
					// as an empty string.
					userBankName = responseObject.getJSONObject("data").getString("user_bank_name") != null && 
							!responseObject.getJSONObject("data").getString("user_bank_name").equals("null") ? 
									responseObject.getJSONObject("data").getString("user_bank_name") : "";
					Log.e(tag, "Token received");
					return true;
					
				} else {
					this.errorMessage = responseObject.getString("message");
					return false;
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
			}
			// When an exception ends the login, there is no server message to show.
			this.errorMessage = "Login failed. Please try again.";
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so another attempt can start whatever the outcome.
			mAuthTask = null;

			if (success) {
				setLoginStatus(true, mToken);
				startActivity(new Intent(LoginActivity.this, Home.class));
				// The activity finishes so Back does not return to the login form.
				finish();
				
			} else {
				showError(this.errorMessage);
				showProgress(false);
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			showProgress(false);
		}
	}

	
	/**
	 * Saves the login flag, token and user fields to the private "Login" preferences. commit()
	 * writes synchronously on the calling thread.
	 */
	public void setLoginStatus(boolean b, String mLoginStatus) {
		SharedPreferences mSharedPreferences = getSharedPreferences("Login", MODE_PRIVATE);
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putBoolean("login_status", b);
		edit.putString("login_token", mLoginStatus);
		edit.putString("userName", userName);
		edit.putString("userEmail", userBankName);
		edit.commit();

	}

	public void showError(String string) {
		Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	}
}
