/*
 * Reads the search fields from the intent, builds a LazyAdapter over one growing list, and loads
 * pages through GetTicketsFromServer, starting at page 1. Each task posts the search with its page
 * number and parses the reply in the background. On the main thread it then either appends the
 * page and refreshes the adapter or toasts the error. The static loadMore and the lastPageAsked
 * field together stop further requests and repeated ones.
 */
package com.ralvanix.samabank;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the tickets matching the search that Home sends, ten a page. LazyAdapter asks for the next
 * page when the last row of a full page is shown.
 */
public class TicketList extends Activity {

	public String tag = "TicketList";

	/**
	 * Cleared once a page comes back with fewer than ten tickets, or with an error.
	 */
	public static boolean loadMore;

	private ArrayList<RowItem> items = new ArrayList<RowItem>();
	private LazyAdapter adapter;
	private String bank, date, dbSelected, terminalId;
	/**
	 * Highest page requested so far. It is 0 before the first load, so page 1 passes the check in
	 * loadMoreTickets.
	 */
	private int lastPageAsked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_list);

		bank = getIntent().getStringExtra("bank");
		date = getIntent().getStringExtra("date");
		dbSelected = getIntent().getStringExtra("dbSelected");
		terminalId = getIntent().getStringExtra("terminal_result_id");

		adapter = new LazyAdapter(this, R.layout.list_row, items);
		((ListView) findViewById(R.id.ticket_list)).setAdapter(adapter);

		// loadMore is static and can still be cleared from a previous list, so it is raised again
		// for each new search.
		loadMore = true;
		loadMoreTickets(1);
	}

	/**
	 * Fetches the given page and appends it to the list. Each page is asked for once.
	 */
	public void loadMoreTickets(int page) {
		// A repeated or older page number returns at once, so showing the same last row twice adds
		// no duplicate page.
		if (page <= lastPageAsked)
			return;
		lastPageAsked = page;
		new GetTicketsFromServer(page).execute();
	}

	@Override
	protected void onDestroy() {
		// Raises the adapter's cancelDownload flag as the screen goes away.
		adapter.cancelDownload = true;
		super.onDestroy();
	}

	public class GetTicketsFromServer extends AsyncTask<Void, Void, Boolean> {

		private int page;
		private String errorMessage;
		private ArrayList<NameValuePair> pairs;
		/**
		 * Filled only in the background and added to items on the main thread, so the adapter's
		 * list is never changed off that thread.
		 */
		private ArrayList<RowItem> pageItems = new ArrayList<RowItem>();

		public GetTicketsFromServer(int page) {
			this.page = page;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("token", LoginActivity.mToken));
			pairs.add(new BasicNameValuePair("request-for", "sama-tickets"));
			pairs.add(new BasicNameValuePair("bank", bank));
			pairs.add(new BasicNameValuePair("date", date));
			pairs.add(new BasicNameValuePair("db", dbSelected));
			pairs.add(new BasicNameValuePair("terminal_id", terminalId));
			pairs.add(new BasicNameValuePair("page", String.valueOf(page)));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String mURL = getString(R.string.mApi);

			try {
				String response = new RestApi().getResponse(mURL, pairs);
				Log.e(tag, "Response" + response);

				JSONObject responseObject = new JSONObject(response);

				if (responseObject.getString("status").equalsIgnoreCase("ok")) {
					JSONArray tickets = responseObject.getJSONArray("tickets");
					for (int i = 0; i < tickets.length(); i++) {
						pageItems.add(new RowItem(tickets.getJSONObject(i)));
					}
					return true;
				}
				errorMessage = responseObject.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = "Could not load the tickets.";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Only a full, successful page keeps loadMore set. For example, pages of 10 and 3 give
			// 13 rows and then clear it, while a last page of exactly 10 leaves it set, so one
			// more page is asked for.
			if (!success || pageItems.size() < 10)
				loadMore = false;

			if (success) {
				items.addAll(pageItems);
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(TicketList.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
}
