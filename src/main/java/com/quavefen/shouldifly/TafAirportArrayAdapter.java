/*
 * Fills a list whose first row shows the raw nearby TAF with a caption, and whose other rows each
 * show one Forecast's valid times, ceiling, visibility, total wind and crosswind, each with a
 * colour icon. getCount adds one for that header, and getItem shifts positions back by one, so
 * position 0 has no forecast. Each forecast row's time label gets a green, yellow or red box from
 * the worst of its four checks, raised to yellow when weather is present. Thresholds and metric
 * units come from UserPrefs.
 */
package com.quavefen.shouldifly;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavefen.shouldifly.types.Airports;
import com.quavefen.shouldifly.types.Forecast;
import com.quavefen.shouldifly.types.UserPrefs;

public class TafAirportArrayAdapter extends BaseAdapter {

	private final Context context;
	private Forecast[] values;
	private Airports airport;
	public boolean fromCache = false;
	
	/**
	 * RAW_TAF is both a view type and the header's position, and the code compares position
	 * against it.
	 */
	private static final int RAW_TAF = 0;
	private static final int LIST_ITEM = 1;
	
	@Override
	public int getItemViewType(int position) {
	   // Two view types let ListView hand back only a convertView of the same kind, so a recycled
	   // forecast row still carries the tags set when it was inflated.
	   return position == 0 ? RAW_TAF : LIST_ITEM;
	}
	
	@Override
	public int getViewTypeCount() {
	    return 2;
	}

	public TafAirportArrayAdapter(Context context, Forecast[] objects, Airports airport) {
		super();
		this.context = context;
		this.values = objects;
		this.airport = airport;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Null for the header row; it is only read in the forecast branch.
		Forecast forecast = getItem(position);
		// Metric picks the visibility units and the km or nm suffix on the caption.
		boolean metric = UserPrefs.getUserPrefs(context).getMetric();
		View rowView = null;
		if (convertView == null){
			if (position == RAW_TAF)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.details_raw_taf, parent, false);
			} 
			else {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.taf_list_item, parent, false);

				// Child views are stored as tags keyed by their own ids, so recycled forecast rows
				// skip findViewById; the header row looks its views up on each call instead.
				rowView.setTag(R.id.identifier, rowView.findViewById(R.id.identifier));

				rowView.setTag(R.id.cloudIcon, rowView.findViewById(R.id.cloudIcon));
				rowView.setTag(R.id.cloudIconValue, rowView.findViewById(R.id.cloudIconValue));

				rowView.setTag(R.id.visibilityIcon, rowView.findViewById(R.id.visibilityIcon));
				rowView.setTag(R.id.visibilityIconValue, rowView.findViewById(R.id.visibilityIconValue));

				rowView.setTag(R.id.crosswindIconValue, rowView.findViewById(R.id.crosswindIconValue));
				rowView.setTag(R.id.crosswindIcon, rowView.findViewById(R.id.crosswindIcon));

				rowView.setTag(R.id.windIconValue, rowView.findViewById(R.id.windIconValue));
				rowView.setTag(R.id.windIcon, rowView.findViewById(R.id.windIcon));

				rowView.setTag(R.id.windIcon, rowView.findViewById(R.id.windIcon));
			}
		} else {
			rowView = convertView;
		}
		
		if (position == RAW_TAF)
		{
			// add a row for the raw TAF
			TextView rawTafText = (TextView)rowView.findViewById(R.id.rawTaf);
			TextView rawTafCaption = (TextView)rowView.findViewById(R.id.rawTafCaption);
			// With no nearby TAF the whole header layout is hidden, but the header still counts as
			// a row.
			if (airport.getNearbyTaf() != null) {
				rawTafText.setText(airport.getNearbyTaf());

				Typeface font = Typeface.createFromAsset(context.getAssets(), "american-typewriter.ttf");
				rawTafText.setTypeface(font);

				String captionText = airport.getNearbyTafIdentifier() + " Forecast";
				// The distance suffix appears only when the distance is known and positive; for
				// example, distance 12 in metric gives the identifier, " Forecast - 12km ", then
				// the cardinal direction of the heading.
				if (airport.getNearbyTafDistance() != null && airport.getNearbyTafDistance() > 0) {
					captionText += " - " + airport.getNearbyTafDistance() + (metric ? "km" : "nm") + " " + Airports.getCardinalDirection(airport.getNearbyTafHeading().intValue());
				}
				rawTafCaption.setText(captionText);
			} else {
				LinearLayout tafLayout = (LinearLayout)rowView.findViewById(R.id.rawTafLayout);
				rawTafText.setVisibility(View.GONE);
				rawTafCaption.setVisibility(View.GONE);
				tafLayout.setVisibility(View.GONE);
			}
		} 
		else {
			// add a row for weather at a particular time
			TextView identifierText = ((TextView)rowView.getTag(R.id.identifier));
			identifierText.setText(forecast.getValidTimes(context));
			
			TextView cloudIconText = ((TextView)rowView.getTag(R.id.cloudIconValue));
			cloudIconText.setText(forecast.getCeilingText());
			
			// 0 = green, 1 = yellow, 2 = red
			int worstColor = 0;
			
			ImageView cloudIcon = ((ImageView)rowView.getTag(R.id.cloudIcon));
			// The icon drawable and the basic 0 to 2 level come from separate calls; only the
			// basic level feeds worstColor.
			int cloudId = UserPrefs.getUserPrefs(context).getCeilingColor(context, forecast.getCeiling(), true, forecast.getWeatherIcon());
			int cloudColor = UserPrefs.getUserPrefs(context).getCeilingColorBasic(context, forecast.getCeiling());
			// worstColor only ever rises. For example, ceiling 1, red visibility, wind 0 and
			// crosswind 1 end at 2, a red box.
			if (cloudColor == 2) worstColor = 2;
			else if (cloudColor == 1 && worstColor < 1) worstColor = 1;
			cloudIcon.setImageResource(cloudId);
			
			
			TextView visibilityIconText = ((TextView)rowView.getTag(R.id.visibilityIconValue));
			visibilityIconText.setText(forecast.getVisibilityText(metric));
			ImageView visibilityIcon = ((ImageView)rowView.getTag(R.id.visibilityIcon));
			int visId = UserPrefs.getUserPrefs(context).getVisibilityColor(context, forecast.getVisibility(), true, true);
			visibilityIcon.setImageResource(visId);
			// Visibility has no basic level here, so it is read from the drawable: the dark icon
			// adds nothing, the red icon means 2, and any other icon means at least 1.
			if (visId != R.drawable.visibility_icon_dark) {
				if (visId == R.drawable.visibility_icon_red) worstColor = 2;
				else if (worstColor < 1) worstColor = 1;
			}
			
			TextView windsIconText = ((TextView)rowView.getTag(R.id.windIconValue));
			windsIconText.setText(forecast.getTotalWindsText());
			ImageView windIcon = ((ImageView)rowView.getTag(R.id.windIcon));
			// The wind icon's orientation follows whether the forecast prefers a right crosswind.
			int windId = UserPrefs.getUserPrefs(context).getTotalWindColor(context, forecast.getWindVelocity(), forecast.getPreferredCrosswindDirection().equals("right"), true);
			windIcon.setImageResource(windId);
			if (UserPrefs.getUserPrefs(context).getBasicTotalWindColor(context, forecast.getWindVelocity()) > worstColor) worstColor = UserPrefs.getUserPrefs(context).getBasicTotalWindColor(context, forecast.getWindVelocity());
			
			TextView crosswindIconText = ((TextView)rowView.getTag(R.id.crosswindIconValue));
			crosswindIconText.setText(forecast.getCrosswindText());
			ImageView crosswindIcon = ((ImageView)rowView.getTag(R.id.crosswindIcon));
			int crosswindId = UserPrefs.getUserPrefs(context).getCrosswindColor(context, forecast.getHighestCrosswind(), forecast.getPreferredCrosswindDirection().equals("right"));
			crosswindIcon.setImageResource(crosswindId);
			if (UserPrefs.getUserPrefs(context).getBasicCrosswindColor(context, forecast.getHighestCrosswind()) > worstColor) worstColor = UserPrefs.getUserPrefs(context).getBasicCrosswindColor(context, forecast.getHighestCrosswind());
			
			// check Weather
			// and change color to yellow if something
			if (worstColor < 1){
				if (forecast.getWeatherPresent() != null && forecast.getWeatherPresent().length() > 0) {
					worstColor = 1;
				}
			}
			
			switch (worstColor){
				case 0:
					identifierText.setBackgroundResource(R.drawable.taf_list_item_green_box);
					break;
				case 1:
					identifierText.setBackgroundResource(R.drawable.taf_list_item_yellow_box);
					break;
				case 2:
					identifierText.setBackgroundResource(R.drawable.taf_list_item_red_box);
					break;
			}
		}
		
		return rowView;
	}
	
	@Override
	public int getCount() {
		// An empty forecast array still gives one row, the header.
		return values.length + 1;
	}
	
	@Override
	public Forecast getItem(int position) {
		// The header row has no forecast. Other rows shift back by one.
		return position == RAW_TAF ? null : values[position-1];
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
}
