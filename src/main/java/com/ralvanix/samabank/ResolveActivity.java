/*
 * Shows the ticket title and client from the launching intent, checks the remark and the network,
 * then posts the ticket fields and the remark through SubmitTicketTask. The task builds its form
 * on the main thread, sends it in the background, and back on the main thread toasts the server's
 * message, closing the screen only when the status is ok. requestFor supplies the request-for
 * value, so a subclass changes the call by overriding only that method.
 */
package com.ralvanix.samabank;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Resolves a ticket: shows it, takes a remark and sends both with the ticket's coordinates.
 * ReturnActivity does the same through another call.
 */
public class ResolveActivity extends Activity {

	public String tag = "ResolveActivity";

	private EditText remarkView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_action);

		((TextView) findViewById(R.id.ticket_details)).setText(getIntent().getStringExtra("ticketTitle") + "\nClient: "
				+ getIntent().getStringExtra("client"));
		remarkView = (EditText) findViewById(R.id.remark);
	}

	/**
	 * The API call this screen makes.
	 */
	protected String requestFor() {
		return "sama-resolve";
	}

	public void submitTicket(View view) {
		// Trimmed so that a blank remark, such as a single space, counts as empty and raises the
		// field error instead of being sent.
		String remark = remarkView.getText().toString().trim();
		if (TextUtils.isEmpty(remark)) {
			remarkView.setError(getString(R.string.error_field_required));
			remarkView.requestFocus();
		} else if (Utility.hasConnection(this)) {
			new SubmitTicketTask().execute();
		} else {
			Toast.makeText(this, "Please check the internet connection", Toast.LENGTH_SHORT).show();
		}
	}

	public class SubmitTicketTask extends AsyncTask<Void, Void, Boolean> {

		private String message;
		private ArrayList<NameValuePair> pairs;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Built here rather than in doInBackground because it reads the EditText and the
			// intent, which belong to the main thread.
			pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("token", LoginActivity.mToken));
			pairs.add(new BasicNameValuePair("request-for", requestFor()));
			pairs.add(new BasicNameValuePair("ticket_id", getIntent().getStringExtra("ticketID")));
			pairs.add(new BasicNameValuePair("status_id", getIntent().getStringExtra("status_id")));
			pairs.add(new BasicNameValuePair("client", getIntent().getStringExtra("client")));
			pairs.add(new BasicNameValuePair("remark", remarkView.getText().toString().trim()));
			// Coordinates go only when the launching intent has them, and then latitude and
			// longitude are sent together.
			if (getIntent().hasExtra("latitude")) {
				pairs.add(new BasicNameValuePair("latitude", getIntent().getStringExtra("latitude")));
				pairs.add(new BasicNameValuePair("longitude", getIntent().getStringExtra("longitude")));
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String response = new RestApi().getResponse(getString(R.string.mApi), pairs);
				Log.e(tag, "Response" + response);

				JSONObject responseObject = new JSONObject(response);
				// message is read before status, so a reply without a status still fails, through
				// the catch, which replaces the message.
				message = responseObject.getString("message");
				return responseObject.getString("status").equalsIgnoreCase("ok");
			} catch (Exception e) {
				e.printStackTrace();
				// Network errors, a non-JSON body and missing keys all land here and report false.
				message = "Could not reach the server.";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Toast.makeText(ResolveActivity.this, message, Toast.LENGTH_LONG).show();
			// On failure the screen stays open with the remark intact.
			if (success)
				finish();
		}
	}
}
