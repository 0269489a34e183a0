/*
 * A settings screen that shows four toggles and a default-screen spinner, seeds each control from
 * UserPrefs and writes every user change back. Each toggle's click handler stores its new value
 * and flags the "nearby" and "favorites" screens for reload, and the metric toggle also asks the
 * host SettingsActivity to refresh its minimums. The spinner offers Nearby, Favorites, a specific
 * nearby airport and Graphics, and picking the third opens a dialog to choose or type an airport
 * identifier. The lastSelectionByUs flag lets the spinner listener ignore the selection events the
 * code causes itself when it rebuilds the adapter.
 */
package com.quavefen.shouldifly.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.johnpersano.supertoasts.SuperToast;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.activities.SettingsActivity;
import com.quavefen.shouldifly.types.UserPrefs;

public class DefaultsFragment extends Fragment {
	
	/**
	 * Set to true right after the code itself changes the spinner's adapter or selection, so the
	 * next onItemSelected call is swallowed instead of saved; that call clears it again.
	 */
	boolean lastSelectionByUs = false;
	
	/**
	 * Re-reads the four toggles from UserPrefs. It returns without doing anything when the view
	 * isn't created yet or has no timeSwitch, so it can be called before onCreateView; the spinner
	 * is not refreshed here.
	 */
	public void resetValuesFromProfile() {
		if ((getView() != null) && (getView().findViewById(R.id.timeSwitch) != null)) {
	    	ToggleButton timeSwitch = (ToggleButton)getView().findViewById(R.id.timeSwitch);
			timeSwitch.setChecked(UserPrefs.getUserPrefs(getActivity()).getTimeInLocal(getActivity()));
			ToggleButton tempSwitch = (ToggleButton)getView().findViewById(R.id.tempSwitch);
			tempSwitch.setChecked(UserPrefs.getTemperatureInFahrenheit(getActivity()));
			ToggleButton clockSwitch = (ToggleButton)getView().findViewById(R.id.clockSwitch);
			clockSwitch.setChecked(UserPrefs.getUserPrefs(getActivity()).getClockInMilitary(getActivity()));
			ToggleButton metricSwitch = (ToggleButton)getView().findViewById(R.id.metricSwitch);
			metricSwitch.setChecked(UserPrefs.getUserPrefs(getActivity()).getMetric());
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
	    // attachToRoot is false because the fragment manager adds the returned view to the
	    // container itself.
	    View view = inflater.inflate(R.layout.fragment_settings_defaults, container, false);
	    
	    final ToggleButton metricSwitch = (ToggleButton)view.findViewById(R.id.metricSwitch);
	    metricSwitch.setChecked(UserPrefs.getUserPrefs(getActivity()).getMetric());
	    metricSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserPrefs.getUserPrefs(getActivity()).setMetric(getActivity(), metricSwitch.isChecked());
				
				// Marks the cached nearby and favorites data as stale so those screens rebuild
				// with the new setting.
				UserPrefs.setShouldReloadFor(getActivity(), "nearby", true);
				UserPrefs.setShouldReloadFor(getActivity(), "favorites", true);
				
				// The host must be a SettingsActivity, or this cast throws ClassCastException on
				// the click.
				SettingsActivity act = (SettingsActivity)getActivity();
				act.refreshMinimumsFromChange();
			}
    	});
	    
	    final ToggleButton clockSwitch = (ToggleButton)view.findViewById(R.id.clockSwitch);
	    clockSwitch.setChecked(UserPrefs.getUserPrefs(getActivity()).getClockInMilitary(getActivity()));
	    clockSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserPrefs.getUserPrefs(getActivity()).setClockInMilitary(getActivity(), clockSwitch.isChecked());

				UserPrefs.setShouldReloadFor(getActivity(), "nearby", true);
				UserPrefs.setShouldReloadFor(getActivity(), "favorites", true);
			}
    	});
	    
	    // Temperature goes through static UserPrefs methods, unlike the instance methods the other
	    // toggles use.
	    final ToggleButton tempSwitch = (ToggleButton)view.findViewById(R.id.tempSwitch);
	    tempSwitch.setChecked(UserPrefs.getTemperatureInFahrenheit(getActivity()));
	    tempSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserPrefs.setTemperatureInFahrenheit(getActivity(), tempSwitch.isChecked());

				UserPrefs.setShouldReloadFor(getActivity(), "nearby", true);
				UserPrefs.setShouldReloadFor(getActivity(), "favorites", true);
			}
    	});
		
		final ToggleButton timeSwitch = (ToggleButton)view.findViewById(R.id.timeSwitch);
	    timeSwitch.setChecked(UserPrefs.getUserPrefs(getActivity()).getTimeInLocal(getActivity()));

	    timeSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserPrefs.getUserPrefs(getActivity()).setTimeInLocal(getActivity(), timeSwitch.isChecked());
				
				UserPrefs.setShouldReloadFor(getActivity(), "nearby", true);
				UserPrefs.setShouldReloadFor(getActivity(), "favorites", true);
			}
    	});
		
		final Spinner defaultScreenSpinner = (Spinner)view.findViewById(R.id.defaultScreen);
		// Label for spinner index 2: when the stored default tab is none of the three fixed names
		// it holds an airport identifier, so "ABCD" is shown as "Nearby ABCD"; otherwise the
		// generic "Nearby Airport" is shown.
		String nearbyString = "Nearby Airport";
		if (!( (UserPrefs.getUserPrefs(getActivity()).getDefaultTab(getActivity()).equals("Nearby")
				|| UserPrefs.getUserPrefs(getActivity()).getDefaultTab(getActivity()).equals("Favorites")
				|| UserPrefs.getUserPrefs(getActivity()).getDefaultTab(getActivity()).equals("Graphics")) ) ) {
			nearbyString = "Nearby "+UserPrefs.getUserPrefs(getActivity()).getDefaultTab(getActivity());
		}
		
		defaultScreenSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.weather_spinner_item, new String[] { "Nearby", "Favorites", nearbyString, "Graphics" }));
		
		String defaultTab = UserPrefs.getUserPrefs(getActivity()).getDefaultTab(getActivity());

		// Maps the stored tab to a spinner index: Nearby 0, Favorites 1, Graphics 3, and any other
		// value (an airport identifier) 2.
		int startingIndex = 0;
		if (defaultTab.equals("Nearby")) {
			startingIndex = 0;
			defaultScreenSpinner.setSelection(0);
		} else if (defaultTab.equals("Favorites")) {
			startingIndex = 1;
			defaultScreenSpinner.setSelection(1);
		} else if (defaultTab.equals("Graphics")) {
			startingIndex = 3;
			defaultScreenSpinner.setSelection(3);
		} else {
			startingIndex = 2;
			defaultScreenSpinner.setSelection(2);
		}
		
		// The spinner reports its first selection to the listener once laid out; this flag turns
		// that callback into a no-op so opening the screen doesn't rewrite the preference.
		lastSelectionByUs  = true;
		
		// Captured once when the view is created and never updated, so a cancelled dialog reverts
		// to the value the screen opened with.
		final int initialSelectionValue  = startingIndex;
		defaultScreenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	if (lastSelectionByUs) {
		    		lastSelectionByUs = false;
		    	} else {
		    		switch(position) {
		    		case 0:
		    			UserPrefs.getUserPrefs(getActivity()).setDefaultTab(getActivity(), "Nearby");
		    			// Rebuilding the adapter resets the index 2 label to "Nearby Airport",
		    			// since the default is no longer an airport; the flag is set so the
		    			// callback from this setSelection is ignored.
		    			defaultScreenSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.weather_spinner_item, new String[] { "Nearby", "Favorites", "Nearby Airport", "Graphics" }));
		    			defaultScreenSpinner.setSelection(0);
		    			lastSelectionByUs  = true;
		                break;
		    		case 1:
		    			UserPrefs.getUserPrefs(getActivity()).setDefaultTab(getActivity(), "Favorites");
		    			defaultScreenSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.weather_spinner_item, new String[] { "Nearby", "Favorites", "Nearby Airport", "Graphics" }));
		    			defaultScreenSpinner.setSelection(1);
		    			lastSelectionByUs  = true;
		                break;
		    		case 2:
		    			// The array is shown in the dialog's list; an empty array, or one whose
		    			// first entry is empty, counts as having no airports to offer.
		    			final String[] items = UserPrefs.getUserPrefs(getActivity()).getAirportList(true);
		    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    			builder.setTitle("Pick an Airport");
		    			LayoutInflater inflater = getActivity().getLayoutInflater();
		    			View v = inflater.inflate(R.layout.custom_dialog, null);
		    			builder.setView(v);
		    			
		    			final ListView list = (ListView)v.findViewById(R.id.dialogListView);
		    			final EditText text  = (EditText)v.findViewById(R.id.dialogEditText);
		    			final TextView message = (TextView)v.findViewById(R.id.dialogTextView);
		    			// Only letters and digits are accepted as an airport identifier
		    			InputFilter filter = new InputFilter() {
		    			    // Returning "" drops the whole inserted chunk if any character in it
		    			    // isn't a letter or digit, while null keeps the input unchanged, so
		    			    // pasting "AB-1" inserts nothing at all.
		    			    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		    			            for (int i = start; i < end; i++) {
		    			                    if (!Character.isLetterOrDigit(source.charAt(i)))
		    			                            return "";
		    			            }
		    			            return null;
		    			    }
		    			};
		    			text.setFilters(new InputFilter[] {filter});
		    			// With no airports, the list and its message are hidden and only the text
		    			// field remains.
		    			if ((items.length > 0) && (items[0].length() > 0)) {
		    				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items);
			    			list.setAdapter(adapter);
		    			} else {
		    				list.setVisibility(View.GONE);
		    				message.setVisibility(View.GONE);
		    			}
		    			
		    			final AlertDialog alert = builder.create();
		    			
		    			// Cancelling reselects the opening index, but if the screen opened on an
		    			// airport (index 2) it falls to Nearby (0) instead. The flag isn't set
		    			// here, so that selection event runs through the switch and saves the tab,
		    			// e.g. cancelling after opening on Favorites saves "Favorites" again.
		    			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (initialSelectionValue == 2) {
									defaultScreenSpinner.setSelection(0);
								} else {
									defaultScreenSpinner.setSelection(initialSelectionValue);
								}
							}
		    			});
		    			
		    			text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
								boolean handled = false;
								
								// Only the Go action is handled; other actions return false so the
								// editor's default handling runs. A length of 3 or 4 is accepted
								// ("ABC" passes, "AB" shows a toast and leaves the dialog open).
								if (actionId == EditorInfo.IME_ACTION_GO) {
									if (v.getText().toString().length() >= 3 && v.getText().toString().length() <= 4) {
										alert.dismiss();
				    					UserPrefs.getUserPrefs(getActivity()).setDefaultTab(getActivity(), v.getText().toString());
						    			defaultScreenSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.weather_spinner_item, 
						    					new String[] { "Nearby", "Favorites", "Nearby "+v.getText().toString(), "Graphics" }));
						    			defaultScreenSpinner.setSelection(2);
						    			
						    			lastSelectionByUs = true;
									} else {
										SuperToast t = SuperToast.createLightSuperToast(getActivity(), "Please enter a 3 or 4 digit airport identifier.", 
			    								3500, android.R.style.Animation_Translucent);
										t.show();
									}

									// Returned as handled even for rejected input, so the keyboard
									// doesn't run its own action for Go.
									handled = true;
								}
								
								return handled;
							}
		    			});
		    			
		    			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int position,
									long arg3) {
								alert.dismiss();
		    					// position indexes the same items array that backs the list
		    					// adapter.
		    					UserPrefs.getUserPrefs(getActivity()).setDefaultTab(getActivity(), items[position]);
				    			defaultScreenSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.weather_spinner_item, 
				    					new String[] { "Nearby", "Favorites", "Nearby "+items[position], "Graphics" }));
				    			defaultScreenSpinner.setSelection(2);
				    			
				    			// Set after setSelection(2) so the selection callback caused by
				    			// swapping in the new adapter is swallowed rather than saved as a
				    			// fresh choice.
				    			lastSelectionByUs = true;
							}
		    			});
		    			
		    			alert.show();
		                break;
		    		case 3:
		    			// Same pattern as Nearby and Favorites: save, restore the generic airport
		    			// label, reselect and mark the resulting event as ours.
		    			UserPrefs.getUserPrefs(getActivity()).setDefaultTab(getActivity(), "Graphics");
		    			defaultScreenSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.weather_spinner_item, new String[] { "Nearby", "Favorites", "Nearby Airport", "Graphics" }));
		    			defaultScreenSpinner.setSelection(3);
		    			lastSelectionByUs  = true;
		                break;
		    		}
		    	}
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    }
		});

		return view;
    }
	
}
