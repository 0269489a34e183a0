/*
 * Shows the forecast tab for the airport given to the constructor. It redirects to the airport
 * list when there is none, colours the side bar from the same warning colour as the
 * current-conditions tab, and fills a list with one adapter item per forecast. When the tab
 * becomes visible, the action bar subtitle shows the forecast report time.
 */
package com.quavefen.shouldifly.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.TafAirportArrayAdapter;
import com.quavefen.shouldifly.activities.MainAirportList;
import com.quavefen.shouldifly.types.Airports;
import com.quavefen.shouldifly.types.UserPrefs;

public class DetailsForecastTabFragment extends Fragment {

	Airports airport;
	
	public DetailsForecastTabFragment() {}
	
	public DetailsForecastTabFragment(Airports airport) {

		super();
		this.airport = airport;
	}
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The subtitle changes only when forecast data exists; otherwise it keeps its previous
        // text.
        if (isVisibleToUser && airport != null && airport.getTafData() != null) {
        	
        	getActivity().getActionBar().setSubtitle(
            		airport.getTafData().getWidgetReportTime(UserPrefs.getUserPrefs(getActivity()).getClockInMilitary(getActivity()), !UserPrefs.getUserPrefs(getActivity()).getTimeInLocal(getActivity())));
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view;
		
		if (airport == null) {
			Intent myIntent = new Intent(getActivity(), MainAirportList.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(myIntent);
			
			return null;
		}
		else view = inflater.inflate(R.layout.details_forecast_tab, container, false);

		int warningColor = UserPrefs.getWarningColor(airport);
		
		
		View colorBar = view.findViewById(R.id.colorBar);
		
		if (warningColor == R.drawable.warning_icon_details_red)
		{
			colorBar.setBackgroundResource(R.color.detail_bar_red);
			
		}
		else if (warningColor == R.drawable.warning_icon_details_yellow) 
		{
			colorBar.setBackgroundResource(R.color.detail_bar_yellow);
			
		}
		else
		{
			colorBar.setBackgroundResource(R.color.detail_bar_green);
			
		}
		
		// The adapter is set only when at least one forecast exists; otherwise the list is left
		// without an adapter.
		if (airport.getTafData() != null && airport.getTafData().getForecasts() != null && airport.getTafData().getForecasts().size() > 0) {
			TafAirportArrayAdapter adapter = new TafAirportArrayAdapter(getActivity().getApplicationContext(), airport.getTafData().getForecastArray(), airport);
			ListView listV = (ListView) view.findViewById(R.id.forecastListView);
			
			// A blank, non-selectable header 25 pixels high spaces the first item away from the
			// top. It is added before setAdapter, which older ListView versions require.
			View header = new View(getActivity());
			header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 25));
			listV.addHeaderView(header, null, false);
			listV.setAdapter(adapter);
			listV.setDivider(null);
			listV.setDividerHeight(0);
		}
		
		return view;
	}
}
