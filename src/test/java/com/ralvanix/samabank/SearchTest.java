/*
 * Covers the search path from Home: picking and clearing a date, loading tickets page by page, an
 * empty result, and downloading a row's image and opening it full screen. Each test signs in
 * against the stub server and drives the real screens.
 */
package com.ralvanix.samabank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4 and 5: the search's date, the ticket list ten at a time, the rows' images. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

	@Test
	public void pickedDateIsShownSentAndReset() {
		Home home = openHome();
		home.findViewById(R.id.date_button).performClick();
		idle();
		DatePickerFragment picker = (DatePickerFragment) home.getSupportFragmentManager().findFragmentByTag("Date Picker");
		DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
		// Months are zero-based here, so month 2 is shown and sent as 3. The field reads
		// day/month/year and the extra reads year-month-day.
		dialog.updateDate(2016, 2, 7);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("7/3/2016", ((EditText) home.findViewById(R.id.etBranchCode)).getText().toString());
		View reset = home.findViewById(R.id.reset_date);
		assertEquals(View.VISIBLE, reset.getVisibility());
		home.findViewById(R.id.search_button).performClick();
		assertEquals("2016-3-7", shadowOf(home).getNextStartedActivity().getStringExtra("date"));

		reset.performClick();
		home.findViewById(R.id.search_button).performClick();
		// After reset, the date extra is an empty string, not missing.
		assertEquals("", shadowOf(home).getNextStartedActivity().getStringExtra("date"));
	}

	@Test
	public void searchWithoutARegionListStaysOnHome() {
		Intent intent = shadowOf(signIn("ahmed@sama.sa", "riyadh2016")).getNextStartedActivity();
		// Set after signIn, which replaces the token, so Home's own list requests are refused and
		// its region list stays empty.
		LoginActivity.mToken = "expired";
		Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
		idle();
		home.findViewById(R.id.search_button).performClick();

		// With no region, search starts nothing and only shows a toast.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals("Please select a region", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ticketsLoadTenAtATimeUntilAShortPage() {
		TicketList list = search(openHome(), "");
		ListView rows = (ListView) list.findViewById(R.id.ticket_list);
		LazyAdapter adapter = (LazyAdapter) rows.getAdapter();
		// The first page is a full ten, starting at ticket 1001.
		assertEquals(10, adapter.getCount());
		assertEquals("1001", adapter.getItem(0).getTicketID());

		// Showing the last row asks for page 2. The second call checks that the same row does not
		// add that page twice: 10 + 3 = 13 rows, and the short page of three clears loadMore.
		adapter.getView(9, null, rows);
		idle();
		adapter.getView(9, null, rows);
		idle();
		assertEquals(13, adapter.getCount());
		assertEquals("1013", adapter.getItem(12).getTicketID());
		assertFalse(TicketList.loadMore);
	}

	@Test
	public void searchWithoutMatchesShowsTheServersMessage() {
		TicketList list = search(openHome(), "T9999");

		// A non-ok reply leaves the list empty and shows the server's message as it is.
		assertEquals(0, ((ListView) list.findViewById(R.id.ticket_list)).getAdapter().getCount());
		assertEquals("No ticket found.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowImageIsSavedAndShownFullScreen() {
		// Mounted external storage lets the adapter save the download. For this terminal, position
		// 0 is ticket 1002.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TicketList list = search(openHome(), "T5002");
		ListView rows = (ListView) list.findViewById(R.id.ticket_list);
		View row = rows.getAdapter().getView(0, null, rows);
		idle();

		row.findViewById(R.id.fullscreen_image).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		String path = intent.getStringExtra("imagePath");
		// The file is named by the ticket id and must hold data, not just exist.
		assertTrue(path.endsWith("1002.png"));
		assertTrue(new File(path).length() > 0);
		FullScreenImage screen = Robolectric.buildActivity(FullScreenImage.class, intent).setup().get();
		// FullScreenImage's only content child is the ImageView it built.
		ImageView image = (ImageView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(image.getDrawable());
	}

	@Test
	public void reusedRowShowsItsNewTicket() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TicketList list = search(openHome(), "T5001");
		ListView rows = (ListView) list.findViewById(R.id.ticket_list);
		LazyAdapter adapter = (LazyAdapter) rows.getAdapter();
		View row = adapter.getView(0, null, rows);
		idle();
		// Ticket 1013, at position 3, has no coordinates: a tap hides its locate button
		adapter.getView(3, row, rows);
		row.findViewById(R.id.locateBranch).performClick();
		// The row goes back to position 0 before position 3's image arrives
		adapter.getView(0, row, rows);
		idle();

		// The locate button hidden for ticket 1013 must show again for position 0. The late image
		// for position 3 must not replace position 0's cached bitmap in tempImages.
		assertEquals(View.VISIBLE, row.findViewById(R.id.locateBranch).getVisibility());
		ImageView image = (ImageView) row.findViewById(R.id.list_image);
		assertSame(adapter.tempImages.get(0), ((BitmapDrawable) image.getDrawable()).getBitmap());
	}
}
