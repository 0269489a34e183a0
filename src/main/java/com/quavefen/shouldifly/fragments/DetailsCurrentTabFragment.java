/*
 * Builds the detail view of current conditions for the one airport held by the fragment. It fills
 * in the raw report, warnings, clouds, winds with a headwind and crosswind row per runway end,
 * visibility, a temperature block with derived humidity, sun times, flight rules and frequencies.
 * The airport comes only through the one-argument constructor; when it is absent, onCreateView
 * restarts the airport list and returns no view. The warningColor value from UserPrefs drives both
 * the warning row and the colour bar, and the warning text built early is read again later to pick
 * the thermometer icon. When the tab becomes visible, setUserVisibleHint puts the report age and
 * time in the action bar subtitle.
 */
package com.quavefen.shouldifly.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.activities.MainAirportList;
import com.quavefen.shouldifly.types.Airports;
import com.quavefen.shouldifly.types.Clouds;
import com.quavefen.shouldifly.types.Runways;
import com.quavefen.shouldifly.types.UserPrefs;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * The constructor that takes an argument trips Android's lint check, because the system rebuilds
 * fragments through the no-argument constructor. A rebuilt fragment therefore has a null airport,
 * and onCreateView handles that case.
 */
@SuppressLint("ValidFragment")
public class DetailsCurrentTabFragment extends Fragment {

	/**
	 * Set only by the one-argument constructor, so it stays null after the system rebuilds the
	 * fragment.
	 */
	Airports airport;
	/**
	 * Read from preferences at each onCreateView. It picks the units for runway size, visibility,
	 * altimeter, density altitude, elevation and TPA.
	 */
	boolean metric;
	
	public DetailsCurrentTabFragment() {}
	
	public DetailsCurrentTabFragment(Airports airport) {

		super();
		this.airport = airport;
	}
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The subtitle has the form "age (time)". The report time is formatted with the 24-hour
        // clock preference, and its second flag is the inverse of the local-time preference.
        if (isVisibleToUser && airport != null) {
        	
        	getActivity().getActionBar().setSubtitle(airport.getTimeAgoText() +
    				" (" +
    				airport.getWidgetReportTime(UserPrefs.getUserPrefs(getActivity()).getClockInMilitary(getActivity()), !UserPrefs.getUserPrefs(getActivity()).getTimeInLocal(getActivity()), false) +
    				")");
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		
		if (airport == null) {
			
			Intent myIntent = new Intent(getActivity(), MainAirportList.class);
			// CLEAR_TASK together with NEW_TASK empties the current task, so the airport list
			// becomes its root instead of stacking on top of the details screen.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(myIntent);
			
			return null;
		}
		
		metric = UserPrefs.getUserPrefs(getActivity()).getMetric();
		
		View view = inflater.inflate(R.layout.details_current_tab, container, false);
		
		TextView rawText = (TextView) view.findViewById(R.id.rawMetar);
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),"american-typewriter.ttf");
		rawText.setText(airport.getRaw());
		rawText.setTypeface(tf);
		
		// -- warnings
		
		TextView warningText;
		warningText = (TextView) view.findViewById(R.id.warningText);
		String warningString = "";
		boolean any = false;
		
		// Each reason is written as "• reason" plus a newline. "any" marks a non-null list; the
		// final newline is dropped when a reason was written.
		if (airport.getNoFlyReasons() != null) {
			for (String reason : airport.getNoFlyReasons()) {
				warningString += String.format("• %s", reason) + "\n";
			}
			
			any = true;
		}
		
		if (airport.getWarningReasons() != null) {
			for (String reason : airport.getWarningReasons()) {
				warningString += String.format("• %s", reason) + "\n";
			}
			
			any = true;
		}

		// "any" is set even when a list is non-null but empty, so the length check stops
		// substring(0, -1) from being called on an empty string.
		if (any && warningString.length() > 0) {
			warningString = warningString.substring(0, warningString.length() - 1);
		}
		
		warningText.setText(warningString);
		
		ImageView warningIcon = (ImageView) view.findViewById(R.id.warningIcon);
		int warningColor = UserPrefs.getWarningColor(airport);
		
		// The plain details icon, with no colour suffix, means there is nothing to warn about, so
		// the whole warning row is hidden.
		if (warningColor == R.drawable.warning_icon_details)
		{
			LinearLayout warningRow = (LinearLayout) view.findViewById(R.id.warningRow);
			warningRow.setVisibility(View.GONE);
		}
		else warningIcon.setImageResource(warningColor);
		
		// -- color bar in front
		
		View colorBar = view.findViewById(R.id.colorBar);
		
		// Only the red and yellow icons get matching bars; every other value, including the plain
		// icon, gives a green bar.
		if (warningColor == R.drawable.warning_icon_details_red)
			colorBar.setBackgroundResource(R.color.detail_bar_red);
		else if (warningColor == R.drawable.warning_icon_details_yellow) 
			colorBar.setBackgroundResource(R.color.detail_bar_yellow);
		else colorBar.setBackgroundResource(R.color.detail_bar_green);
		
		// -- clouds
		
		TextView cloudText = (TextView) view.findViewById(R.id.cloudText);
		String cloudString = "";
		
		NumberFormat formatter = NumberFormat.getIntegerInstance();
		
		// A null or empty list, or a first layer of type "Clear", shows "Sky Clear". Otherwise each
		// layer gets a line such as "Broken @ 1,200ft", grouped by the default locale.
		if (airport.getClouds() == null || airport.getClouds().isEmpty() || airport.getClouds().get(0).getType().equals("Clear"))
		{
			cloudString += "Sky Clear";
		}
		else {
			for (Clouds c : airport.getClouds()) {
				String s = formatter.format(Long.valueOf(c.getAltitude()));
				cloudString += String.format("%s @ %sft\n", c.getType(), s);
			}
			
			// This branch only runs with at least one layer, so there is always a trailing newline
			// to drop.
			cloudString = cloudString.substring(0, cloudString.length() - 1);
		}
		
		cloudText.setText(cloudString);
		
		ImageView cloudIcon = (ImageView) view.findViewById(R.id.cloudIcon);
		// The ceiling is parsed as an int, so a non-numeric ceiling string throws
		// NumberFormatException here.
		cloudIcon.setImageResource(UserPrefs.getUserPrefs(getActivity().getApplicationContext()).getCeilingColor(getActivity(), Integer.parseInt(airport.getCeiling()), false, airport.getWeatherIcon()));

		// -- wind
		
		TextView windText = (TextView) view.findViewById(R.id.windText);
		String windString = "";
		
		// Velocity and gust are numeric strings, and a direction of "-1" is shown as "Variable".
		// For example, direction 270, velocity 12 and gust 20 give "270° @ 12-20kts", while
		// velocity 1 with no gust gives "270° @ 1kt".
		if (Integer.parseInt(airport.getWinds().getVelocity()) == 0) 
		{
			windString += "Calm \n";
		}
		else {
			if (Integer.parseInt(airport.getWinds().getGusting()) > 0) {
				if (airport.getWinds().getDirection().equals("-1"))
					windString += String.format("Variable @ %s-%skts \n", airport.getWinds().getVelocity(), airport.getWinds().getGusting());
				else 
					windString += String.format("%s° @ %s-%skts \n", airport.getWinds().getDirection(), airport.getWinds().getVelocity(), airport.getWinds().getGusting());
			}
			else {
				if (airport.getWinds().getDirection().equals("-1"))
					windString += String.format("Variable @ %s%s \n", airport.getWinds().getVelocity(), Integer.parseInt(airport.getWinds().getVelocity()) == 1 ? "kt" : "kts");
				else windString += String.format("%s° @ %s%s \n", airport.getWinds().getDirection(), airport.getWinds().getVelocity(), Integer.parseInt(airport.getWinds().getVelocity()) == 1 ? "kt" : "kts");
			}
		}
		
		// every wind text ends in " \n"
		windString = windString.substring(0, windString.length() - 2);
		
		windText.setText(windString);
		
		LinearLayout runwaysHolder = (LinearLayout) view.findViewById(R.id.runwayWindsHolder);
		
		// Two rows are made for each runway, one per end. The i-th part of the name split on " / "
		// becomes that end's label.
		for (Runways r : airport.getRunways())
		{
			for (int i = 0; i < 2; i++) {
				View runwayView = inflater.inflate(R.layout.runway_winds, null);
				
				// The second end negates both components. For example, cross 5 and head -3 give xw
				// 5 and hw -3 for the first end, and xw -5 and hw 3 for the other.
				int xw = r.getCross().intValue() * (i == 0 ? 1 : -1);
				int hw = r.getHead().intValue() * (i == 0 ? 1 : -1);
				String name = r.getName().split(" / ")[i];
				
				name = name.trim();
				
				TextView runwayTitle = (TextView) runwayView.findViewById(R.id.runwayName);
				runwayTitle.setText(String.format("• %s:", name));
				runwayTitle.setTextColor(Color.WHITE);
				runwayTitle.setGravity(Gravity.CENTER);
				
				TextView runwayX = (TextView) runwayView.findViewById(R.id.runwayCrosswind);
				runwayX.setTextColor(Color.WHITE);
				runwayX.setGravity(Gravity.CENTER);
				
				// A crosswind range appears only when gust data exists and the gust crosswind is
				// not zero. For example, xw -4 and gxw -9 show "4-9kts", and the sign is left to
				// the arrow icon.
				if (r.getGusting() == null || r.getGustCross().intValue() == 0) {
					if (xw == 0) 
						runwayX.setText("Calm");
					else runwayX.setText(Math.abs(xw) + (Math.abs(xw) == 1 ? "kt" : "kts"));
				}
				else {
					int gxw = r.getGustCross().intValue() * (i == 0 ? 1 : -1);
					runwayX.setText(String.format("%s-%skts", Math.abs(xw), Math.abs(gxw)));
				}
				
				ImageView runwayXI = (ImageView) runwayView.findViewById(R.id.runwayCrosswindIcon);
				// A negative crosswind gets the right-cross arrow; zero or positive gets the
				// left-cross arrow.
				if (xw < 0) runwayXI.setImageResource(R.drawable.arrow_right_cross);
				else runwayXI.setImageResource(R.drawable.arrow_left_cross);
				
				TextView runwayH = (TextView) runwayView.findViewById(R.id.runwayHeadwind);
				runwayH.setTextColor(Color.WHITE);
				runwayH.setGravity(Gravity.CENTER);
				// The headwind range depends only on whether getGusting is non-null, not on the
				// gust headwind value.
				if (r.getGusting() == null) {
					if (hw == 0) 
						runwayH.setText("Calm");
					else runwayH.setText(Math.abs(hw) + (Math.abs(hw) == 1 ? "kt" : "kts"));
				}
				else {
					int ghw = r.getGustHead().intValue() * (i == 0 ? 1 : -1);
					runwayH.setText(String.format("%s-%skts", Math.abs(hw), Math.abs(ghw)));
				}
				
				ImageView runwayHI = (ImageView) runwayView.findViewById(R.id.runwayHeadwindIcon);
				// A negative headwind component is drawn as a tailwind.
				if (hw < 0) runwayHI.setImageResource(R.drawable.arrow_tail);
				else runwayHI.setImageResource(R.drawable.arrow_head);
				
				runwaysHolder.addView(runwayView);
				
				// The text is added after each end's row, so both ends of a runway repeat it. For
				// example, length 5000 and width 100 without metric give "5,000x100ft", followed
				// by the surface after a space when a surface is set.
				String lengthViewText = "";
				if (r.getWidth() != null && r.getWidth() > 0
						&& r.getLength() != null && r.getLength() > 0) {
					lengthViewText = String.format("%sx%d%s",
							NumberFormat.getIntegerInstance().format(r.getLength()),
							r.getWidth(),
							metric ? "m" : "ft"); 
				}
				
				if (r.getSurface() != null) {
					if (lengthViewText.length() > 0) lengthViewText += " ";
					lengthViewText += r.getSurface();
				}
				
				// The extra line is added only when the text is longer than one character.
				if (lengthViewText.length() > 1) {
					TextView lengthView = new TextView(getActivity());
					lengthView.setText(lengthViewText);
					runwaysHolder.addView(lengthView);
				}
				
			}
		}
		
		ImageView windIcon = (ImageView) view.findViewById(R.id.windIcon);
		
		int total_color = UserPrefs.getUserPrefs(getActivity()).getBasicTotalWindColor(getActivity(), Integer.parseInt(airport.getWinds().getVelocity()));
		// The two basic colour values are compared as ints. When the crosswind value is larger,
		// the icon comes from the crosswind scale; otherwise it comes from the total wind
		// velocity. Both choices pass whether the preferred crosswind direction is "right".
		int cross_color = UserPrefs.getUserPrefs(getActivity()).getBasicCrosswindColor(getActivity(), airport.getMinCrosswind());
		
		if (cross_color > total_color) {
			int xwindColor = UserPrefs.getUserPrefs(getActivity().getApplicationContext()).getCrosswindColor(getActivity(), airport.getMinCrosswind(), airport.getPreferredCrosswindDirection().equals("right"));
			windIcon.setImageResource(xwindColor);
		}
		else {
			int twindColor = UserPrefs.getUserPrefs(getActivity().getApplicationContext()).getTotalWindColor(getActivity(), Integer.parseInt(airport.getWinds().getVelocity()), airport.getPreferredCrosswindDirection().equals("right"), false);
			windIcon.setImageResource(twindColor);
		}
		
		// -- visibility
		
		TextView visibilityText = (TextView) view.findViewById(R.id.visibilityText);
		String visibilityString = String.format("Visibility: %s", airport.getVisibilityText(metric));
		visibilityText.setText(visibilityString);
		
		ImageView visIcon = (ImageView) view.findViewById(R.id.visibilityIcon);
		visIcon.setImageResource(UserPrefs.getUserPrefs(getActivity().getApplicationContext()).getVisibilityColor(getActivity(), Float.parseFloat(airport.getVisibility()), false, false));
				
		// -- temp
		
		boolean tempInF = UserPrefs.getTemperatureInFahrenheit(getActivity());
		// The integer part is taken before converting. For example, 20 gives 20*9 = 180, 180/5f =
		// 36, and 36+32 = 68°F.
		int tempF = Math.round(airport.getTemperature().intValue() * 9 / 5f + 32);
		int tempC = Math.round(airport.getTemperature().intValue());
		int dewF = Math.round(airport.getDewPoint().intValue() * 9 / 5f + 32);
		int dewC = Math.round(airport.getDewPoint().intValue());
		
		// relative humidity from saturation vapour pressures (Magnus formula)
		float saturationPressure = (float) (6.11 * Math.pow(10, 7.5 * tempC / (237.7 + tempC)));
		float vapourPressure = (float) (6.11 * Math.pow(10, 7.5 * dewC / (237.7 + dewC)));
		
		// Relative humidity is vapourPressure/saturationPressure. For example, temperature 20 and
		// dew point 10 give about 12.27/23.34, which shows as 53%.
		int humidityRounded = Math.round(vapourPressure / saturationPressure * 100);
		
		TextView tempText = (TextView) view.findViewById(R.id.tempText);
		
		String startTempString = "";
		
		// The preferred unit comes first and the other follows in brackets. The Celsius values are
		// printed straight from the airport, not from the rounded locals.
		if (!tempInF) startTempString += String.format("Temperature: %d°C (%d°F) \nDew Point: %d°C (%d°F)", airport.getTemperature(), tempF, airport.getDewPoint(), dewF);
		else startTempString += String.format("Temperature: %d°F (%d°C) \nDew Point: %d°F (%d°C)", tempF, airport.getTemperature(), dewF, airport.getDewPoint());
		
		startTempString += String.format("\nHumidity: %d%%", humidityRounded);
		
		// The altimeter shows two decimals, followed by "hPa" in metric or an inch mark otherwise.
		String tempString = startTempString + String.format("\nAltimeter: %.2f%s\nDensity Altitude: %s\nElevation: %s", airport.getAltimeter(), metric ? "hPa" : "\"", airport.getDensityAltitude(metric), airport.getElevation(metric));
		
		// The TPA line appears only for a positive TPA.
		if (airport.getTpa() != null && airport.getTpa() > 0) {
			tempString += "\nTPA: " + airport.getTpaString(metric);
		}
		
		tempText.setText(tempString);
		
		// This searches the combined warning text built above, so any no-fly or warning reason
		// containing "Temperature" or "Density" turns the thermometer yellow.
		if (warningString.indexOf("Temperature") != -1 || warningString.indexOf("Density") != -1) {
			ImageView tempIcon = (ImageView) view.findViewById(R.id.tempIcon);
			tempIcon.setImageResource(R.drawable.thermometer_icon_yellow);
		}
		
		// If any one of sunrise, sunset or timezone is missing, the whole sun row is hidden.
		if (airport.getSunset() == null || airport.getSunrise() == null || airport.getTimezone() == null)
		{
			LinearLayout sunRow = (LinearLayout) view.findViewById(R.id.sunRow);
			sunRow.setVisibility(View.GONE);
		}
		else {
			StringBuffer b = new StringBuffer();
			
			b.append("Sunrise: ");
			b.append(airport.getSunrise());
			b.append(" (");
			b.append(airport.getTimezone());
			b.append(")");
			b.append("\n");
			b.append("Sunset: ");
			b.append(airport.getSunset());
			b.append(" (");
			b.append(airport.getTimezone());
			b.append(")");
			
			TextView sunText = (TextView) view.findViewById(R.id.sunText);
			sunText.setText(b.toString());
		}
		
		TextView flightRuleText = (TextView) view.findViewById(R.id.flightText);
		flightRuleText.setText(String.format("Flight Rules: %s", airport.getFlightRules()));
		
		ImageView flightRuleIcon = (ImageView) view.findViewById(R.id.flightIcon);
		
		// VFR is grey, MVFR blue and IFR red; any other value, including an empty string, falls
		// through to magenta.
		if (airport.getFlightRules().equals("VFR")) flightRuleIcon.setImageResource(R.drawable.flight_rule_icon_grey);
		else if (airport.getFlightRules().equals("MVFR")) flightRuleIcon.setImageResource(R.drawable.flight_rule_icon_blue);
		else if (airport.getFlightRules().equals("IFR")) flightRuleIcon.setImageResource(R.drawable.flight_rule_icon_red);
		else flightRuleIcon.setImageResource(R.drawable.flight_rule_icon_magenta);
		
		// -- Frequencies
		
		TextView frequencyText = (TextView) view.findViewById(R.id.frequencyText);
		ImageView frequencyIcon = (ImageView) view.findViewById(R.id.frequencyIcon);
		
		frequencyIcon.setImageResource(R.drawable.radio_freq_icon);
		
		// A null or empty list hides both the text and the icon. Otherwise the frequencies are
		// joined one per line, and the final newline is trimmed off below.
		ArrayList<String> freqs = (ArrayList<String>) airport.getFrequencies();
		
		if (freqs == null || freqs.size() <= 0) {
			frequencyText.setVisibility(View.GONE);
			frequencyIcon.setVisibility(View.GONE);
		}
		else {
			StringBuilder b = new StringBuilder();
			
			for (String freq : freqs) {
				b.append(freq);
				b.append("\n");
			}
			
			String frq = b.toString();
			
			frequencyText.setText(frq.substring(0, frq.length() - 1));
		}
		
		return view;
	}
}
