/*
 * Lets the user set the nearby search radius with a SeekBar. Each change is saved straight to
 * UserPrefs and flags the stored "nearby" response for a reload.
 */
package com.quavefen.shouldifly.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.types.UserPrefs;

/**
 * Nearby search radius, 10 to 250 nm.
 */
public class FiltersFragment extends Fragment {
	static final int MIN_DISTANCE = 10;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_filters, container, false);

		final TextView label = (TextView)view.findViewById(R.id.distanceProgressLabel);
		SeekBar seek = (SeekBar)view.findViewById(R.id.distanceSeek);
		int distance = UserPrefs.getNearbyDistance(getActivity());
		// The bar runs from 0 to 240 and is offset by MIN_DISTANCE, e.g. a stored 50 nm shows as
		// progress 40 and progress 240 saves 250. Progress is set before the listener is attached,
		// so showing the stored value writes nothing.
		seek.setMax(250 - MIN_DISTANCE);
		seek.setProgress(distance - MIN_DISTANCE);
		label.setText(distance + " nm");

		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int value = progress + MIN_DISTANCE;
				UserPrefs.setNearbyDistance(getActivity(), value);
				// setLastJsonResponseFor clears this flag when the next "nearby" response is
				// stored.
				UserPrefs.setShouldReloadFor(getActivity(), "nearby", true);
				label.setText(value + " nm");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		return view;
	}
}
