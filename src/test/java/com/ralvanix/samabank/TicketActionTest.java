/*
 * Covers the actions on a ticket row: directions to the branch, resolving only near the site,
 * returning a ticket, and the resolve screen's submit. openTickets opens the list for terminal
 * T5001 and creates the GPS service by hand. fix then feeds positions through the shadow
 * LocationManager, so the app receives fixes the way it would on a device.
 */
package com.ralvanix.samabank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 7 and 8: locate the branch, resolve a ticket near its site, return a ticket. */
@RunWith(RobolectricTestRunner.class)
public class TicketActionTest extends AppTest {

	private TicketList list;
	private View row;

	/** Lists Riyadh's tickets of terminal T5001 (1001 first) and starts the location service the GPS check asked for. */
	private void openTickets() {
		list = search(openHome(), "T5001");
		// Robolectric only records started services, so the service that the GPS check started is
		// created here, which registers its listener.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GPSLocationService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GPSLocationService.class, service).create();
		ListView rows = (ListView) list.findViewById(R.id.ticket_list);
		// Position 0 is ticket 1001, the row every test acts on.
		row = rows.getAdapter().getView(0, null, rows);
	}

	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		// Delivered to every listener registered with the shadow manager, including the service's
		// listener and any single-update request.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	private void confirmResolve() {
		row.findViewById(R.id.edit_ticket).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void locateOpensDirectionsFromTheLastFix() {
		openTickets();
		fix(24.70, 46.60);

		row.findViewById(R.id.locateBranch).performClick();

		Intent maps = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// The start is the last fix and the end is the ticket's own coordinates; 24.70 prints as
		// 24.7 because a double drops trailing zeros.
		assertEquals("http://maps.google.com/maps?saddr=24.7,46.6&daddr=24.7136,46.6753", maps.getDataString());
	}

	@Test
	public void resolveNearTheSiteOpensTheResolveScreenAndFarAwayAlerts() {
		openTickets();
		// The first fix is far away, so the decision has to wait for the fresh fix that comes
		// after confirming.
		fix(10.0, 10.0);

		confirmResolve();
		fix(24.7150, 46.6760);
		// The resolve screen opens only after the near fix, about 0.0014 degrees from the site,
		// and it carries the ticket's latitude, not the device's.
		Intent resolve = shadowOf(list).getNextStartedActivity();
		assertEquals(ResolveActivity.class.getName(), resolve.getComponent().getClassName());
		assertEquals("1001", resolve.getStringExtra("ticketID"));
		assertEquals("24.7136", resolve.getStringExtra("latitude"));

		confirmResolve();
		// A fix about 0.09 degrees north and 0.12 degrees east of the site gives the alert and
		// opens no screen.
		fix(24.80, 46.80);
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals("Please go near to the site to resolve ticket.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Opens the screen as LazyAdapter does, types the remark and submits it. */
	private ResolveActivity submit(Class<? extends ResolveActivity> screen, String remark) {
		// No latitude extra is set, so the submitted form carries no coordinates.
		Intent intent = new Intent(list, screen).putExtra("ticketTitle", "Card reader not working")
				.putExtra("ticketID", "1001").putExtra("status_id", "1").putExtra("client", "Panda Hypermarket LLC");
		ResolveActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
		((EditText) activity.findViewById(R.id.remark)).setText(remark);
		activity.findViewById(R.id.submit_button).performClick();
		idle();
		return activity;
	}

	@Test
	public void returnConfirmsAndTheServerTakesTheRemark() {
		openTickets();
		row.findViewById(R.id.returnButton).performClick();
		// Returning asks for confirmation before ReturnActivity opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent returnIntent = shadowOf(list).getNextStartedActivity();
		assertEquals(ReturnActivity.class.getName(), returnIntent.getComponent().getClassName());

		ResolveActivity screen = submit(ReturnActivity.class, "Terminal replaced");

		assertEquals("Ticket returned.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// The stub server records both the new status and the remark for the ticket.
		assertEquals("Returned", server.ticket("1001").get("status"));
		assertEquals("Terminal replaced", server.ticket("1001").get("remark"));
	}

	@Test
	public void resolveScreenSendsTheRemarkAndAnEmptyOneNothing() {
		openTickets();

		// A single space trims to empty, so the field error shows and the server's ticket stays
		// Open.
		ResolveActivity empty = submit(ResolveActivity.class, " ");
		assertEquals(empty.getString(R.string.error_field_required), ((EditText) empty.findViewById(R.id.remark)).getError().toString());
		assertEquals("Open", server.ticket("1001").get("status"));

		ResolveActivity screen = submit(ResolveActivity.class, "Card reader fixed");
		assertEquals("Ticket resolved.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals("Resolved", server.ticket("1001").get("status"));
	}
}
