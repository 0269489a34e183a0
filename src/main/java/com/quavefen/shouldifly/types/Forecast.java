/*
 * Holds one forecast period's wind, visibility, ceiling, weather and validity times, and turns
 * them into short display strings. The text methods read values back through the getters, and the
 * crosswind text consults the total-winds text for its wording. Validity times are stored in UTC
 * and optionally in local form, and are reformatted per the user's time and clock preferences.
 */
package com.quavefen.shouldifly.types;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * getDate builds SimpleDateFormat without an explicit Locale, and this annotation silences that
 * warning for the class.
 */
@SuppressLint("SimpleDateFormat")
public class Forecast implements Serializable {

	public String getWeatherIcon() {
		return weather_icon;
	}

	public String getStageOfDay() {
		return stage_of_day;
	}

	/**
	 * Falls back to the UTC string when no local form is stored, so a local request still gets a
	 * time.
	 */
	public String getFromTime(boolean local) {
		return local && from_time_local != null ? from_time_local : from_time;
	}

	public void setFromTime(String f) {
		from_time = f;
	}

	public String getToTime(boolean local) {
		return local && to_time_local != null ? to_time_local : to_time;
	}

	public void setToTime(String t) {
		to_time = t;
	}

	public String getPreferred() {
		return preferred;
	}

	public void setPreferred(String p) {
		preferred = p;
	}

	public int getWindDirection() {
		return wind_direction;
	}

	public void setWindDirection(int w) {
		wind_direction = w;
	}

	public int getWindVelocity() {
		return wind_velocity;
	}

	public void setWindVelocity(int w) {
		wind_velocity = w;
	}

	public int getWindGusts() {
		return wind_gusts;
	}

	public void setWindGusts(int w) {
		wind_gusts = w;
	}

	public float getVisibility() {
		return visibility;
	}

	public void setVisibility(float v) {
		visibility = v;
	}

	public int getHighestCrosswind() {
		return highest_crosswind;
	}

	public void setHighestCrosswind(int h) {
		highest_crosswind = h;
	}

	public int getHighestCrosswindGusts() {
		return highest_crosswind_gusts;
	}

	public void setHighestCrosswindGusts(int h) {
		highest_crosswind_gusts = h;
	}

	public String getWeatherPresent() {
		return weather_present;
	}

	public void setWeatherPresent(String w) {
		weather_present = w;
	}

	public int getCeiling() {
		return ceiling;
	}

	public void setCeiling(int c) {
		ceiling = c;
	}

	public String getCeilingText() {
		// 99999 marks no ceiling; other values get grouping separators, e.g. 2500 gives "2,500ft"
		// where commas group.
		if (getCeiling() == 99999)
			return "No Ceiling";
		else
			return String
					.format("%sft", NumberFormat.getIntegerInstance().format(
							getCeiling()));
	}

	public String getShortCeilingText() {
		return getCeilingText().replaceAll("No Ceiling", "n/a");
	}

	public String getVisibilityText(boolean metric) {
		// These three exact stored values all render as the open-ended maximum rather than as a
		// number.
		if (getVisibility() == 0.0f || getVisibility() == 6.21f
				|| getVisibility() == 9.99f)
			return metric ? "10+km" : "6+sm";
		else {
			if (metric) {
				// Under 1 km, metric values switch to metres: 0.5 gives "500m", while 1.5 gives
				// "1.5km".
				if (getVisibility() < 1.0f)
					return String.format("%.0f", getVisibility() * 1000.0f)
							+ "m";
				else
					return getVisibility() + "km";
			} else {
				return getVisibility() + "sm";
			}
		}
	}

	public String getTotalWindsText() {
		String speedText = "" + getWindVelocity();
		if (this.getWindGusts() > 0)
			speedText += "-" + this.getWindGusts();
		// Calm needs both fields zero. Direction 270, velocity 12 and gusts 20 give "270°
		// @\n12-20kts"; without gusts the result is "270°\n@ 12kts". A negative direction prints
		// "Var." instead.
		if (getWindGusts() == 0 && getWindVelocity() == 0)
			return "Calm";
		else if (getWindDirection() > -1)
			return getWindDirection()
					+ "\u00B0"
					+ ((getWindGusts() > 0) ? " @\n" : "\n@ ") + speedText
					+ (speedText.equals("1") ? "kt" : "kts");
		else
			return "Var. "
					+ ((getWindGusts() > 0) ? " @\n" : "\n@ ")
					+ speedText
					+ (speedText.equals("1") ? "kt" : "kts");
	}

	public String getCrosswindText() {
		String speedText = String.valueOf(getHighestCrosswind());
		if (this.getHighestCrosswindGusts() > 0)
			speedText += "-" + this.getHighestCrosswindGusts();
		if (getHighestCrosswindGusts() == 0 && getHighestCrosswind() == 0) {
			// Zero crosswind reads plain "Calm" only when the total wind is calm too; otherwise
			// the preferred value follows "on".
			if (getTotalWindsText().equals("Calm"))
				return "Calm";
			else
				return "Calm\non " + getPreferred();
		} else
			return speedText + (speedText.equals("1") ? "kt" : "kts") + "\non "
					+ getPreferred();
	}

	public String getValidTimes(Context context) {
		boolean local = UserPrefs.getUserPrefs(context).getTimeInLocal(context);
		boolean mil = UserPrefs.getUserPrefs(context).getClockInMilitary(
				context);
		// The suffix is a space for local times and " UTC " otherwise.
		return " " + getDate(getFromTime(local), local, mil) + " - "
				+ getDate(getToTime(local), local, mil)
				+ ((local) ? " " : " UTC ");
	}

	/**
	 * Reprints the stored yyyy-MM-ddTHH:mm:ss string as "HH:mm d/M" for a 24-hour clock or "h:mma
	 * M/d" otherwise; local is unused here because the caller already chose the string.
	 */
	private static String getDate(String time, boolean local, boolean mil) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (mil)
			sdf = new SimpleDateFormat("HH:mm d/M");
		else
			sdf = new SimpleDateFormat("h:mma M/d");
		return sdf.format(date);
	}

	public String getPreferredCrosswindDirection() {
		return preferred_crosswind_direction;
	}

	public void setPreferredCrosswindDirection(String p) {
		preferred_crosswind_direction = p;
	}

	private String from_time;
	private String from_time_local;
	private String to_time;
	private String to_time_local;
	private String preferred;
	private String preferred_crosswind_direction;
	private String stage_of_day;
	private String weather_present;
	private String weather_icon;
	private int wind_direction;
	private int wind_velocity;
	private int wind_gusts;
	private float visibility;
	private int highest_crosswind;
	private int highest_crosswind_gusts;
	private int ceiling;
}
