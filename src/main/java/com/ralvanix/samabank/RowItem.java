/*
 * Wraps one ticket JSONObject and reads each field on demand, so nothing is copied or checked when
 * a RowItem is built.
 */
package com.ralvanix.samabank;

import org.json.JSONObject;

/**
 * One ticket of the list, read from the server's JSON.
 */
public class RowItem {

	private JSONObject ticket;

	public RowItem(JSONObject ticket) {
		this.ticket = ticket;
	}

	public String getTicketID() {
		// optString never returns null. A missing key gives an empty string and a number gives its
		// text, so a ticket without coordinates has an empty latitude and longitude.
		return ticket.optString("ticket_id");
	}

	public String getTitle() {
		return ticket.optString("title");
	}

	public String getMetricName() {
		return ticket.optString("metric_name");
	}

	public String getSurveyType() {
		return ticket.optString("survey_type");
	}

	public String getMerchantName() {
		return ticket.optString("merchant_name");
	}

	public String getTerminalId() {
		return ticket.optString("terminal_id");
	}

	public String getAnswer() {
		return ticket.optString("answer");
	}

	public String getStatus() {
		return ticket.optString("status");
	}

	public String getStatus_id() {
		return ticket.optString("status_id");
	}

	public String getCreationDate() {
		return ticket.optString("creation_date");
	}

	public String getClient() {
		return ticket.optString("client");
	}

	public String getLatitude() {
		return ticket.optString("latitude");
	}

	public String getLongitude() {
		return ticket.optString("longitude");
	}

	public String getImageURL() {
		return ticket.optString("image_url");
	}
}
