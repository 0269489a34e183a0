/*
 * Bundles an airport, a forecast and display details for one list entry, with short text helpers.
 */
package com.quavefen.shouldifly.types;

import com.quavefen.shouldifly.R;

public class FutureReport {
	public Airports airport_details;
	public Forecast forecast;
	public String distance;
	public String issuingAirport;
	public String time_ago;

	public String getIdentifier() {
		return identifier;
	}

	public String getShortTimeAgoText() {
		// Plurals are replaced first, so "5 minutes" yields "5m ago", not "5ms ago".
		String time = time_ago.replaceAll(" minutes", "m")
				.replaceAll(" minute", "m").replaceAll(" hours", "h")
				.replaceAll(" hour", "h");
		return time + " ago";
	}

	public int getBackgroundColor() {
		return R.drawable.list_item_green_box;
	}

	public String identifier;
}
