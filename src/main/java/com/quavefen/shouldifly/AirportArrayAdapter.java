/*
 * Turns each Airports entry into one row of the airport list: the identifier in a coloured box,
 * how long ago it was updated, the distance, and ceiling, visibility, wind, crosswind, temperature
 * and pressure values with icons coloured from the UserPrefs limits, plus a warning-count badge. A
 * row is inflated once and keeps its child views as tags, so a recycled row skips the view
 * lookups. Clicking a row turns it white, opens the details activity with the airport attached,
 * then posts ListBackgroundRunnable to restore the background. The public values array is the
 * adapter's data. moveAirport, clear and removeAirport change it and then call
 * notifyDataSetChanged.
 */
package com.quavefen.shouldifly;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.quavefen.shouldifly.activities.AirportDetailsTabWithTabs;
import com.quavefen.shouldifly.types.Airports;
import com.quavefen.shouldifly.types.UserPrefs;

/**
 * Custom ArrayAdapter for the list of airports and their current conditions
 *
 */
public class AirportArrayAdapter extends ArrayAdapter<Airports> {
	private final Context context;
	/**
	 * When true, getView hides the update-age text instead of filling it.
	 */
	public boolean fromCache = false;
	/**
	 * The data behind the adapter: getCount, getItem, moveAirport, clear and removeAirport all
	 * read or replace this array rather than the superclass list.
	 */
	public Airports[] values;
	/**
	 * Built with the no-argument constructor, so it posts to the Looper of the thread that created
	 * the adapter; it delays restoring a clicked row's background.
	 */
	private Handler handler = new Handler();
	
	public AirportArrayAdapter(Context context, Airports[] values_) {
		super(context, R.layout.airport_list_item, values_);
		this.context = context;
		this.values = values_;		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// get the airport object to display
		final Airports airport = values[position];
		
		View rowView = convertView;		
		
		// A recycled row already carries its child views as tags from the inflate branch, so only
		// a newly inflated row needs the lookups below.
		if (rowView != null) {						
			// reuse view, just send to return below
		} else {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.airport_list_item, parent, false);

			// preload the fields by tag so we can access the right one in the future
			rowView.setTag(R.id.identifier, rowView.findViewById(R.id.identifier));
	        rowView.setTag(R.id.time_ago, rowView.findViewById(R.id.time_ago));
	        rowView.setTag(R.id.distance, rowView.findViewById(R.id.distance));
	        rowView.setTag(R.id.updated_text, rowView.findViewById(R.id.updated_text));
	        
	        // the cloud images and text	        
	        rowView.setTag(R.id.cloudIconValue, rowView.findViewById(R.id.cloudIconValue));
	        rowView.setTag(R.id.cloudIcon, rowView.findViewById(R.id.cloudIcon));
	        
	        // the visibility images and text
	        rowView.setTag(R.id.visibilityIcon, rowView.findViewById(R.id.visibilityIcon));
	        rowView.setTag(R.id.visibilityIconValue, rowView.findViewById(R.id.visibilityIconValue));
	        
	        // the crosswind images and text	        
	        rowView.setTag(R.id.crosswindIconValue, rowView.findViewById(R.id.crosswindIconValue));
	        rowView.setTag(R.id.crosswindIcon, rowView.findViewById(R.id.crosswindIcon));
	        
	        // the wind images and text
	        rowView.setTag(R.id.windIconValue, rowView.findViewById(R.id.windIconValue));
	        rowView.setTag(R.id.windIcon, rowView.findViewById(R.id.windIcon));
	        
	        // the warning count image and text
	        rowView.setTag(R.id.windIcon, rowView.findViewById(R.id.windIcon));
	        rowView.setTag(R.id.warningCountIcon, rowView.findViewById(R.id.warningCountIcon));
	        rowView.setTag(R.id.warningCountText, rowView.findViewById(R.id.warningCountText));
	        
	      //the temperature icon
	        rowView.setTag(R.id.tempIcon, rowView.findViewById(R.id.tempIcon));
	        rowView.setTag(R.id.tempIconValue, rowView.findViewById(R.id.tempIconValue));	        
	        
	      //the altimeter icon
	        rowView.setTag(R.id.pressureIcon, rowView.findViewById(R.id.pressureIcon));
	        rowView.setTag(R.id.pressureIconValue, rowView.findViewById(R.id.pressureIconValue));	 	                
		}		
		
		// Units are read from preferences on every call, so a changed setting shows on the next
		// redraw without rebuilding the adapter.
		final boolean metric = UserPrefs.getUserPrefs(this.context).getMetric();
		final boolean tempInF = UserPrefs.getTemperatureInFahrenheit(this.context);
		
	    // identifier
	    TextView identifierText = (TextView) rowView.getTag(R.id.identifier);
	    identifierText.setText(airport.getIdentifier());	    	    
	    
	    // time ago or updated
	    TextView timeAgoText = (TextView) rowView.getTag(R.id.time_ago);
	    if (fromCache) {	 
	    	timeAgoText.setVisibility(View.INVISIBLE);
	    } else {
	    	timeAgoText.setText(airport.getShortTimeAgoText());
	    }
	    
	    
	    // distance	   
	    TextView distanceText = (TextView) rowView.getTag(R.id.distance);
	    distanceText.setText(airport.getDistanceText(metric));
	    // Distance is hidden when its text is empty or the distance is exactly zero, and shown
	    // otherwise, so a recycled row never keeps the previous row's visibility.
	    if (distanceText.getText().length() == 0 || airport.getDistance().floatValue() == 0.0F) {
	    	distanceText.setVisibility(View.GONE);
	    } else {
	    	distanceText.setVisibility(View.VISIBLE);
	    }
	    	   	  	    
	    //ceiling
	    TextView cloudIconText = (TextView) rowView.getTag(R.id.cloudIconValue);
	    cloudIconText.setText(airport.getCeilingText());	    
	    
	    // Starts true and is cleared when any value comes within a margin of a user limit; it only
	    // affects the colour of the warning badge below.
	    boolean skyClear = true;
	    ImageView cloudIcon = (ImageView) rowView.getTag(R.id.cloudIcon);
	    int cloudId = UserPrefs.getUserPrefs(this.context).getCeilingColor(this.context,
	    		Integer.valueOf(airport.getCeiling()), true, airport.getWeatherIcon());
	    
	    // getCeiling returns a string that must parse as an integer, or this throws
	    // NumberFormatException. With a 25 percent margin and a minimum ceiling of 1000, any
	    // ceiling under 1250 clears skyClear.
	    if ((float) Integer.parseInt(airport.getCeiling()) < UserPrefs.getUserPrefs(this.context).getMinCeiling(this.context) * 1.25) {
	    	skyClear = false;
	    }
	    
	    cloudIcon.setImageResource(cloudId);	    
	    
	    //visibility text
	    final TextView visibilityIconText = (TextView) rowView.getTag(R.id.visibilityIconValue);
	    visibilityIconText.setText(airport.getVisibilityText(metric));	    
	    
	    //visibility icon
	    final ImageView visibilityIcon = (ImageView) rowView.getTag(R.id.visibilityIcon);
	    int visId = UserPrefs.getUserPrefs(this.context).getVisibilityColor(this.context,
	    		Float.valueOf(airport.getVisibility()), true, false);
	    visibilityIcon.setImageResource(visId);
	    
	    // Visibility uses the same 25 percent margin: with a minimum of 3, anything under 3.75
	    // clears skyClear.
	    if (Float.parseFloat(airport.getVisibility()) < 
	    		(float) UserPrefs.getUserPrefs(this.context).getMinVisibility(this.context) * 1.25) {
	    	skyClear = false;
	    }
	    
	    
	    
	  //wind text
	    TextView windsIconText = (TextView) rowView.getTag(R.id.windIconValue);
	    windsIconText.setText(airport.getTotalWindsText(true));
	    
	    //wind icon
	    ImageView windIcon = (ImageView) rowView.getTag(R.id.windIcon);
	    int windId = UserPrefs.getUserPrefs(this.context).getTotalWindColor(this.context,
	    		Integer.valueOf(airport.getWinds().getVelocity()), airport.getPreferredCrosswindDirection().equals("right"), true);	    
	    windIcon.setImageResource(windId);	    
	   
	    // Wind is compared with 75 percent of the maximum: with a maximum total wind of 20, any
	    // velocity above 15 clears skyClear.
	    if ((float) Integer.valueOf(airport.getWinds().getVelocity()).intValue() > 
	    		(float) UserPrefs.getUserPrefs(this.context).getMaxTotalWind(this.context) * 0.75) {
	    	skyClear = false;
	    }
	    
	    //crosswind text
	    TextView crosswindIconText = (TextView) rowView.getTag(R.id.crosswindIconValue);
	    crosswindIconText.setText(airport.getCrosswindText(true));
	    
	    //crosswind icon
	    ImageView crosswindIcon = (ImageView) rowView.getTag(R.id.crosswindIcon);
	    int crosswindId = UserPrefs.getUserPrefs(this.context).getCrosswindColor(this.context,
	    		airport.getMinCrosswind().intValue(), airport.getPreferredCrosswindDirection().equals("right"));
	    crosswindIcon.setImageResource(crosswindId);
	    
	    // Crosswind uses the same 75 percent margin, applied to the smaller crosswind value from
	    // getMinCrosswind.
	    if ((float) airport.getMinCrosswind().intValue() > 
	    		(float) UserPrefs.getUserPrefs(this.context).getMaxCrosswind(this.context) * 0.75) {
	    	skyClear = false;
	    }
	    
	    // The identifier's box colour comes from the airport's own overall rating, not from the
	    // checks above.
	    identifierText.setBackgroundResource(airport.getBackgroundColor());	    	    
	    
	    //temperature text
	    TextView tempText = (TextView) rowView.getTag(R.id.tempIconValue);
	    tempText.setText(airport.getTemperatureString(tempInF,false));

	    //pressure text
	    TextView pressureText = (TextView) rowView.getTag(R.id.pressureIconValue);
	    pressureText.setText(airport.getAltimeterString(metric));
	  	    
	    // Set when the temperature or density icon turns yellow, so the general badge does not
	    // also turn yellow for the same warning.
	    boolean setFromTempDens = false;
	    
	    //temperature icon
	    ImageView tempImg = (ImageView) rowView.getTag(R.id.tempIcon);	    
	    // The match is made on the text of the warning reasons collection, so any reason whose
	    // text contains Temperature turns this icon yellow.
	    if (airport.getWarningReasons() != null && airport.getWarningReasons().toString().contains("Temperature")) {
	    	tempImg.setImageResource(R.drawable.temp_icon_yellow_cell);
	    	setFromTempDens = true;
	    } else {
	    	tempImg.setImageResource(R.drawable.temp_icon_cell);
	    }	    
	    	    
	    //pressure/density altitude icon
	    ImageView pressureImg = (ImageView) rowView.getTag(R.id.pressureIcon);	    
	    if (airport.getWarningReasons() != null && airport.getWarningReasons().toString().contains("Density")) {
	    	pressureImg.setImageResource(R.drawable.altimeter_yellow_icon);	    	
	    	setFromTempDens = true;
	    } else {
	    	pressureImg.setImageResource(R.drawable.altimeter_icon);
	    }
	    
	    
	    
	    // total warning count
	    ImageView totalWarningsIcon = (ImageView) rowView.getTag(R.id.warningCountIcon);
	    // The badge turns yellow only when all of these hold: there are warnings, no value came
	    // within the margins above, there are no no-fly reasons, and no temperature or density
	    // warning already showed. Otherwise it is black.
	    if (airport.getWarningReasons() != null && airport.getWarningReasons().size() > 0 && skyClear && (airport.getNoFlyReasons() == null || airport.getNoFlyReasons().size() == 0) && !setFromTempDens) {	    	
	    	totalWarningsIcon.setImageResource(R.drawable.warning_yellow);	    	
	    } else {	    	
	    	totalWarningsIcon.setImageResource(R.drawable.warning_black);
	    }
	    
	    
	    TextView totalWarningsLabel = (TextView) rowView.getTag(R.id.warningCountText);
	    // The count and the badge are shown only for a positive total warning count; otherwise
	    // both are hidden together.
	    if (airport.getTotalWarningCount() > 0) {
	    	totalWarningsLabel.setText(String.valueOf(airport.getTotalWarningCount()));
	    	totalWarningsLabel.setVisibility(View.VISIBLE);
	    	totalWarningsIcon.setVisibility(View.VISIBLE);
	    } else {
	    	totalWarningsLabel.setVisibility(View.GONE);
	    	totalWarningsIcon.setVisibility(View.GONE);
	    }	   	    	  	    
					
		// Rows are recycled, so each call replaces the listener with one bound to the airport now
		// shown.
		rowView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The row turns white before the activity starts; the runnable posted at the end
				// restores the normal background 25 ms later.
				v.findViewById(R.id.airport_item_bg).setBackgroundResource(R.drawable.list_item_bg_white);
				
				Intent myIntent = new Intent(getContext(), AirportDetailsTabWithTabs.class);			
				// This flag lets startActivity run from the adapter's context even when that
				// context is not an Activity.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);										
				
				Bundle bundleObject = new Bundle();
				// The details screen receives the whole Airports object under the key
				// airport_details, so Airports must stay Serializable.
				bundleObject.putSerializable("airport_details", airport);
				
				myIntent.putExtras(bundleObject);								
				getContext().startActivity(myIntent);

				handler.postDelayed(new ListBackgroundRunnable(v), 25);
			}
		});
		
		return rowView;
	}
	
	/**
	 * Moves the entry at from to index to and shifts the entries in between by one slot. Example:
	 * [A,B,C,D] with from 1 and to 3 first shifts C and D down to give [A,C,D,D], then stores B at
	 * 3 for [A,C,D,B]; from 3 to 1 gives [A,D,B,C]. When to is not below the array length, nothing
	 * moves and nothing refreshes, though the tracking event is still sent.
	 */
	public void moveAirport(int from, int to) {
		EasyTracker.getTracker().trackEvent("Main List", "Management", "Move Airport", 0L);
		if (to < values.length) {
			if (from < to) {							
				Airports fromAirport = values[from];
				
				for(int i=from; i < to; i++) {
					values[i] = values[i+1];				
				}
				
				values[to] = fromAirport;						
			} else {
				Airports fromAirport = values[from];
				
				for(int i=from; i > to; i--) {
					values[i] = values[i-1];				
				}
				
				values[to] = fromAirport;						
			}
			
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {		
		return values.length;
	}

	@Override
	public void clear() {
	    // Replaces the array with an empty one instead of clearing the superclass list, because
	    // getCount reads values.
	    values = new Airports[0];  
	    notifyDataSetChanged();
	}
	
	@Override
	public Airports getItem(int position) {		
		return values[position];
	}

	/**
	 * Expects airport to appear exactly once in values. The new array is one slot shorter, and
	 * every entry not equal to airport is copied into it in order.
	 */
	public void removeAirport(Airports airport) {
		Airports[] newArray = new Airports[values.length-1];
		int pos = 0;
		for(int i=0; i < values.length; i++) {
			if (!values[i].equals(airport)) {
				newArray[pos++] = values[i];
			}
		}
		
		values = newArray;
		// Marks the shared preferences object as needing a reload after the list shrinks.
		UserPrefs.getUserPrefs(getContext()).needsReload = true;
		notifyDataSetChanged();				
	}	
}
