/*
 * Serializable TAF report holding raw text, issue times in UTC and local form, a time-ago string
 * and the ordered list of Forecast periods.
 */
package com.quavefen.shouldifly.types;

import java.io.Serializable;
import java.util.List;

public class TafData implements Serializable {

	public String getRawText() {
		return raw_text;
	}
	public void setRawText(String raw_text) {
		this.raw_text = raw_text;
	}
	public String getIssueTime() {
		return issue_time;
	}
	public void setIssueTime(String issue_time) {
		this.issue_time = issue_time;
	}
	public String getIssueTimeLocal() {
		return issue_time_local;
	}
	public void setIssueTimeLocal(String l) {
		this.issue_time_local = l;
	}
	public List<Forecast> getForecasts() {
		return forecasts;
	}
	public Forecast[] getForecastArray() {
		// Copies the list into a new array of the same size, in list order; forecasts must be set
		// first, because size() on null throws.
		Forecast[] fa = new Forecast[forecasts.size()];
		for (int i = 0; i < fa.length; i++)
			fa[i] = forecasts.get(i);
		return fa;
	}
	public void setForecasts(List<Forecast> forecasts) {
		this.forecasts = forecasts;
	}
	public String getWidgetReportTime(boolean military, boolean utc) {
		// Chooses the UTC or local issue time by the utc flag and places it in brackets after the
		// time-ago text, followed by "ago".
		if(utc)
			return issue_time_ago + " ago ("+Airports.getDate(issue_time, military, utc, false, true) +")";
		else
			return issue_time_ago + " ago ("+Airports.getDate(issue_time_local, military, utc, false, true) +")";
	}
	/**
	 * No setter exists in this class for this value.
	 */
	public String getIssueTimeAgo() {
		return issue_time_ago;
	}
	
	private String raw_text;
	private String issue_time;
	private String issue_time_local;
	private String issue_time_ago;
	private List<Forecast> forecasts;
}
