/*
 * Shows the pilot's four flight limits (minimum ceiling, minimum visibility, maximum total wind,
 * maximum crosswind) and lets each be stepped up or down. onCreateView inflates the layout, fills
 * the four labels from UserPrefs, and wires eight buttons in pairs. Each button reads the stored
 * value, passes it through UserPrefs.getValueFromChange, writes the result back, and shows it.
 * UserPrefs is the only shared state and the labels only mirror it. resetValuesFromProfile redraws
 * the labels later with the same formatting, and it has an effect only after onCreateView has
 * produced a view.
 */
package com.quavefen.shouldifly.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.types.UserPrefs;

public class MinimumsFragment extends Fragment {
	/**
	 * Holds the layout inflated in onCreateView; resetValuesFromProfile reads the fragment's view
	 * through getView() rather than this field.
	 */
	View view;

	/**
	 * Only logs; the fragment keeps no constructor arguments, so it can be built with no
	 * parameters.
	 */
	public MinimumsFragment() {
		Log.i("Takeoff", "Creating fragment for minimums.");
	}
	
	/**
	 * Re-reads all four limits from UserPrefs into the existing labels, for instance after the
	 * stored profile has changed; the units and suffixes match onCreateView.
	 */
	public void resetValuesFromProfile() {
		if (getView() != null) {
			// Both getView() and the ceiling label are checked before any label is touched, so a
			// call before the view exists, or against another layout, does nothing; the other
			// three labels are assumed to exist once this one does.
			if (getView().findViewById(R.id.minCeilingValueLabel) != null) {
				// The metric flag affects only the visibility suffix (km or sm); ceiling is always
				// shown in ft and winds in kts.
				boolean metric = UserPrefs.getUserPrefs(getActivity()).getMetric();

				TextView minCeilingValueText = (TextView)getView().findViewById(R.id.minCeilingValueLabel);
				// With a stored ceiling of 1500 the label reads "1500ft".
				minCeilingValueText.setText(String.valueOf(UserPrefs.getUserPrefs(getActivity()).getMinCeiling(getActivity())) + "ft");

				TextView minVisibilityValueText = (TextView)getView().findViewById(R.id.minVisibilityValueLabel);
				minVisibilityValueText.setText(String.valueOf(UserPrefs.getUserPrefs(getActivity()).getMinVisibility(getActivity())) + (metric ? "km" : "sm"));

				TextView maxWindsValueText = (TextView)getView().findViewById(R.id.maxWindsValueLabel);
				maxWindsValueText.setText(String.valueOf(UserPrefs.getUserPrefs(getActivity()).getMaxTotalWind(getActivity())) + "kts");

				TextView maxCrosswindValueText = (TextView)getView().findViewById(R.id.maxCrosswindValueLabel);
				maxCrosswindValueText.setText(String.valueOf(UserPrefs.getUserPrefs(getActivity()).getMaxCrosswind(getActivity())) + "kts");
			}
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false, so the system attaches the returned view
        // to the container itself.
        view = inflater.inflate(R.layout.fragment_settings_minimums,container,false);

        // Read once here for the first fill; the visibility click handlers read it again on each
        // click.
        boolean metric = UserPrefs.getUserPrefs(getActivity()).getMetric();

        // These labels are final so the anonymous click listeners below can capture and update
        // them.
        final TextView minCeilingValueText = (TextView)view.findViewById(R.id.minCeilingValueLabel);
        minCeilingValueText.setText(String.valueOf(UserPrefs.getUserPrefs(getActivity()).getMinCeiling(getActivity())) + "ft");

        final TextView minVisibilityValueText = (TextView)view.findViewById(R.id.minVisibilityValueLabel);
        minVisibilityValueText.setText(String.valueOf(UserPrefs.getUserPrefs(getActivity()).getMinVisibility(getActivity())) + (metric ? "km" : "sm"));

        final TextView maxWindsValueText = (TextView)view.findViewById(R.id.maxWindsValueLabel);
        maxWindsValueText.setText(String.valueOf(UserPrefs.getUserPrefs(getActivity()).getMaxTotalWind(getActivity())) + "kts");

        final TextView maxCrosswindValueText = (TextView)view.findViewById(R.id.maxCrosswindValueLabel);
        maxCrosswindValueText.setText(String.valueOf(UserPrefs.getUserPrefs(getActivity()).getMaxCrosswind(getActivity())) + "kts");
        
        // The buttons are looked up by resource ID, and the layout must contain all eight for the
        // setOnClickListener calls below to succeed.
        Button minCeilingButtonDecrease = (Button)view.findViewById(R.id.minCeilingButtonDecrease);
        Button minCeilingButtonIncrease = (Button)view.findViewById(R.id.minCeilingButtonIncrease);
        Button minVisibilityButtonDecrease = (Button)view.findViewById(R.id.minVisibilityButtonDecrease);
        Button minVisibilityButtonIncrease = (Button)view.findViewById(R.id.minVisibilityButtonIncrease);
        Button maxWindsButtonDecrease = (Button)view.findViewById(R.id.maxWindsButtonDecreate);
        Button maxWindsButtonIncrease = (Button)view.findViewById(R.id.maxWindsButtonIncrease);
        Button maxCrosswindButtonDecrease = (Button)view.findViewById(R.id.maxCrosswindButtonDecrease);
        Button maxCrosswindButtonIncrease = (Button)view.findViewById(R.id.maxCrosswindButtonIncrease);
        
		minCeilingButtonDecrease.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each click starts from the value stored in UserPrefs, not from the label text,
				// so the stored value decides the result. The ceiling pair uses a signed step of
				// 100 and passes 100 and 12000 as the last two arguments.
				int value = UserPrefs.getValueFromChange(UserPrefs.getUserPrefs(getActivity()).getMinCeiling(getActivity()), -100, 100, 12000);

				UserPrefs.getUserPrefs(getActivity()).setMinCeiling(getActivity(), value);
				boolean metric = UserPrefs.getUserPrefs(getActivity()).getMetric();

				// The label shows the computed value, the same number just passed to
				// setMinCeiling, so it matches the stored value without reading it back.
				minCeilingValueText.setText(String.valueOf(value) + "ft");
			}
		});


		minCeilingButtonIncrease.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same as the decrease handler with the step sign flipped; the last two arguments
				// are identical across each pair of buttons.
				int value = UserPrefs.getValueFromChange(UserPrefs.getUserPrefs(getActivity()).getMinCeiling(getActivity()), 100, 100, 12000);
				
				UserPrefs.getUserPrefs(getActivity()).setMinCeiling(getActivity(), value);
				boolean metric = UserPrefs.getUserPrefs(getActivity()).getMetric();

				minCeilingValueText.setText(String.valueOf(value) + "ft");
			}
		});

		minVisibilityButtonDecrease.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        // Visibility steps by 1, and the last two arguments are 1 and 30.
		        int value = UserPrefs.getValueFromChange(UserPrefs.getUserPrefs(getActivity()).getMinVisibility(getActivity()), -1, 1, 30);
		        
		        UserPrefs.getUserPrefs(getActivity()).setMinVisibility(getActivity(), value);
		        // Reading the flag on each click keeps the km or sm suffix correct if the unit
		        // setting changed after the view was created.
		        boolean metric = UserPrefs.getUserPrefs(getActivity()).getMetric();
		        
		        minVisibilityValueText.setText(String.valueOf(value) + (metric ? "km" : "sm"));
			}
		});
		minVisibilityButtonIncrease.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        int value = UserPrefs.getValueFromChange(UserPrefs.getUserPrefs(getActivity()).getMinVisibility(getActivity()), 1, 1, 30);
		        
		        UserPrefs.getUserPrefs(getActivity()).setMinVisibility(getActivity(), value);
		        boolean metric = UserPrefs.getUserPrefs(getActivity()).getMetric();
		        
		        minVisibilityValueText.setText(String.valueOf(value) + (metric ? "km" : "sm"));
			}
		});
		
		
		maxWindsButtonDecrease.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        // Total wind steps by 1, and the last two arguments are 1 and 50; the label is
		        // always in kts.
		        int value = UserPrefs.getValueFromChange(UserPrefs.getUserPrefs(getActivity()).getMaxTotalWind(getActivity()), -1, 1, 50);
		        
		        UserPrefs.getUserPrefs(getActivity()).setMaxTotalWind(getActivity(), value);

		        maxWindsValueText.setText(String.valueOf(value) + "kts");
			}
		});
		maxWindsButtonIncrease.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        int value = UserPrefs.getValueFromChange(UserPrefs.getUserPrefs(getActivity()).getMaxTotalWind(getActivity()), 1, 1, 50);
		        
		        UserPrefs.getUserPrefs(getActivity()).setMaxTotalWind(getActivity(), value);

		        maxWindsValueText.setText(String.valueOf(value) + "kts");
			}
		});

		maxCrosswindButtonDecrease.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        // Crosswind steps by 1, and the last two arguments are 1 and 40.
		        int value = UserPrefs.getValueFromChange(UserPrefs.getUserPrefs(getActivity()).getMaxCrosswind(getActivity()), -1, 1, 40);
		        
		        UserPrefs.getUserPrefs(getActivity()).setMaxCrosswind(getActivity(), value);
		        
		        maxCrosswindValueText.setText(String.valueOf(value) + "kts");
			}
		});
		maxCrosswindButtonIncrease.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        int value = UserPrefs.getValueFromChange(UserPrefs.getUserPrefs(getActivity()).getMaxCrosswind(getActivity()), 1, 1, 40);
		        
		        UserPrefs.getUserPrefs(getActivity()).setMaxCrosswind(getActivity(), value);
		        
		        maxCrosswindValueText.setText(String.valueOf(value) + "kts");
			}
		});

		
        // The returned view becomes the fragment's view, and resetValuesFromProfile reaches it
        // through getView().
        return view;
    }

}
