/*
 * Turns each FutureReport forecast into one row. The row shows the identifier, the valid times, an
 * optional distance, and ceiling, visibility, wind and crosswind values with coloured icons. As
 * each value is drawn, getView keeps the highest warning level found so far (0 green, 1 yellow, 2
 * red). That level chooses the identifier's box colour, and present weather raises it to yellow
 * when nothing else warns. Row views are cached as tags the same way as in the current-conditions
 * list. A click opens the details activity straight to its forecast view, and the shared handler
 * restores the row background afterwards.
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

import com.quavefen.shouldifly.activities.AirportDetailsTabWithTabs;
import com.quavefen.shouldifly.types.FutureReport;
import com.quavefen.shouldifly.types.UserPrefs;

/**
 * 
 * Class that handles the TAF/future airport display and highlighting
 *
 */
public class AirportFutureArrayAdapter extends ArrayAdapter<FutureReport> {
	private final Context context;
	public FutureReport[] values;
	public boolean fromCache = false;
	/**
	 * Built with the no-argument constructor, so it posts to the Looper of the thread that created
	 * the adapter; it restores a clicked row's background after a delay.
	 */
	public Handler handler = new Handler();

	public AirportFutureArrayAdapter(Context context, FutureReport[] values_) {
		// getView inflates airport_future_list_item itself, so the layout handed to the superclass
		// is not what the rows show.
		super(context, R.layout.airport_list_item, values_);
		this.context = context;
		this.values = values_;		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// get the airport object to display
		final FutureReport futureReport = values[position];
		
		View rowView = convertView;		
		
		// A recycled row already holds its child views as tags, so only a newly inflated row
		// stores them.
		if (rowView != null) {						
			// reuse view, just send to return below
		} else {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.airport_future_list_item, parent, false);

			// preload the fields by tag so we can access the right one in the future
			rowView.setTag(R.id.identifier, rowView.findViewById(R.id.identifier));
			rowView.setTag(R.id.validTimes, rowView.findViewById(R.id.validTimes));
	        rowView.setTag(R.id.distance, rowView.findViewById(R.id.distance));
	        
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
	        rowView.setTag(R.id.windIcon, rowView.findViewById(R.id.windIcon));
		}		
		
		boolean metric = UserPrefs.getUserPrefs(this.context).getMetric();
		UserPrefs.getTemperatureInFahrenheit(this.context);
		
	    // identifier
	    TextView identifierText = (TextView) rowView.getTag(R.id.identifier);
	    identifierText.setText(futureReport.getIdentifier());	    	    	    
	    
	    // distance	   
	    TextView distanceText = (TextView) rowView.getTag(R.id.distance);
	    // Distance arrives as ready-made text; null hides the view, and any value shows it again
	    // on a recycled row.
	    if (futureReport.distance != null) {
	    	distanceText.setText(futureReport.distance);
	    	distanceText.setVisibility(View.VISIBLE);
	    } else {
	    	distanceText.setVisibility(View.GONE);
	    }
	    // The level for the whole forecast: 0 green, 1 yellow, 2 red. Each check below can only
	    // raise it.
	    int highestWarningLevel = 0;
	    
	    //ceiling
	    TextView cloudIconText = (TextView) rowView.getTag(R.id.cloudIconValue);
	    cloudIconText.setText(futureReport.forecast.getCeilingText());	    	    
	    
	    ImageView cloudIcon = (ImageView) rowView.getTag(R.id.cloudIcon);
	    int cloudId = UserPrefs.getUserPrefs(this.context).getCeilingColor(this.context,
	    		futureReport.forecast.getCeiling(), true, futureReport.forecast.getWeatherIcon());	    
	    
	    // The basic ceiling level uses 2 for red and 1 for yellow; any other value leaves the
	    // level at 0.
	    int cloudWarningColor = UserPrefs.getUserPrefs(this.context).getCeilingColorBasic(this.context,
	    		futureReport.forecast.getCeiling());
	    
	    if (cloudWarningColor == 2) { // red		     
		    highestWarningLevel = 2;
		} else if (cloudWarningColor == 1) { // yellow
			if (highestWarningLevel < 1) {
		    	highestWarningLevel = 1;				    
		    }
		}
	    
	    cloudIcon.setImageResource(cloudId);
	    
	    //visibility text
	    TextView visibilityIconText = (TextView) rowView.getTag(R.id.visibilityIconValue);
	    visibilityIconText.setText(futureReport.forecast.getVisibilityText(metric));	    
	    
	    //visibility icon
	    ImageView visibilityIcon = (ImageView) rowView.getTag(R.id.visibilityIcon);
	    int visId = UserPrefs.getUserPrefs(this.context).getVisibilityColor(this.context,
	    		futureReport.forecast.getVisibility(), true, true);	
	    
	    visibilityIcon.setImageResource(visId);
	    // The visibility level is read from the chosen drawable: the dark icon means no warning,
	    // the red icon means 2, and any other drawable counts as yellow.
	    if (visId == R.drawable.visibility_icon_dark) { // no warning	    	    	
		} else if (visId == R.drawable.visibility_icon_red) { // red
			highestWarningLevel = 2;
		} else { // yellow
			if (highestWarningLevel < 1) {
		    	highestWarningLevel = 1;				    
		    }
		}	    	    
	    
	    //wind text
	    TextView windsIconText = (TextView) rowView.getTag(R.id.windIconValue);
	    windsIconText.setText(futureReport.forecast.getTotalWindsText());
	    
	    //wind icon
	    ImageView windIcon = (ImageView) rowView.getTag(R.id.windIcon);	    
	    int windId = UserPrefs.getUserPrefs(this.context).getTotalWindColor(this.context,
	    		futureReport.forecast.getWindVelocity(), futureReport.forecast.getPreferredCrosswindDirection().equals("right"), true);
	    
	    int highestWindWarningLevel = 0;
	    
	    windIcon.setImageResource(windId);	    
	    
	    // The wind and crosswind levels are on the same 0 to 2 scale and replace the running level
	    // only when higher. Example: ceiling yellow (1), visibility dark, wind 0 and crosswind 2
	    // give a final level of 2, a red box.
	    highestWindWarningLevel = UserPrefs.getUserPrefs(this.context).getBasicTotalWindColor(this.context,
	    		futureReport.forecast.getWindVelocity());	    	    
	    
	    if (highestWindWarningLevel > highestWarningLevel) {
	    	highestWarningLevel = highestWindWarningLevel;
	    }	    
	    
	    //crosswind text
	    TextView crosswindIconText = (TextView) rowView.getTag(R.id.crosswindIconValue);
	    crosswindIconText.setText(futureReport.forecast.getCrosswindText());
	    
	    ImageView crosswindIcon = (ImageView) rowView.getTag(R.id.crosswindIcon);
	    int crosswindId = UserPrefs.getUserPrefs(this.context).getCrosswindColor(this.context,		    		
	    		futureReport.forecast.getHighestCrosswind(), futureReport.forecast.getPreferredCrosswindDirection().equals("right"));	    
	    crosswindIcon.setImageResource(crosswindId);
	    
	    int highestCrosswindWarningLevel = 0;
	    
	    highestCrosswindWarningLevel = UserPrefs.getUserPrefs(this.context).getBasicCrosswindColor(this.context,
	    		futureReport.forecast.getHighestCrosswind());
	    
	    if (highestCrosswindWarningLevel > highestWarningLevel) {
	    	highestWarningLevel = highestCrosswindWarningLevel;
	    }
	    
	    // Present weather counts only when no other check warned, and any non-empty text makes the
	    // level 1.
	    if (highestWarningLevel < 1) { // check for present weather if nothing else warns
	    	if (futureReport.forecast.getWeatherPresent() != null && futureReport.forecast.getWeatherPresent().length() > 0) {
	    		highestWarningLevel = 1;
	    	}	    	
	    }
	    
	    // A level outside 0 to 2 matches no case, so the identifier keeps the background it
	    // already had.
	    switch(highestWarningLevel) {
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
	    
	    rowView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				v.findViewById(R.id.airport_item_bg).setBackgroundResource(R.drawable.list_item_bg_white);
				
				Intent myIntent = new Intent(getContext(), AirportDetailsTabWithTabs.class);			
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);										
				
				Bundle bundleObject = new Bundle();
				// The details screen gets the report's airport_details object and the launchToTaf
				// flag set to true, not the FutureReport itself.
				bundleObject.putSerializable("airport_details", futureReport.airport_details);
				bundleObject.putBoolean("launchToTaf", true);
				
				myIntent.putExtras(bundleObject);								
				getContext().startActivity(myIntent);

				handler.postDelayed(new ListBackgroundRunnable(v), 25);
			}
		});
	    
	    TextView validTimes = (TextView) rowView.getTag(R.id.validTimes);
	    String valid = futureReport.forecast.getValidTimes(context);
	    
	    // When the forecast comes from a different station than the row's identifier, that station
	    // is added in parentheses after the valid times.
	    if (!futureReport.issuingAirport.equals(futureReport.identifier)) {
	    	valid += " (" + futureReport.issuingAirport + ")";
	    }
	    
	    validTimes.setText(valid);
	    
	    	    
		return rowView;
	}
	
	@Override
	public int getCount() {		
		// Count and items come from the public values array, which clear replaces, not from the
		// superclass list.
		return values.length;
	}

	@Override
	public void clear() {
	    values = new FutureReport[0];  
	    notifyDataSetChanged();
	}
	
	@Override
	public FutureReport getItem(int position) {		
		return values[position];
	}	
}
