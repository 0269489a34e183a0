// Stand-in for Google Maps Android API v2's SupportMapFragment (not served by any registry):
// draws nothing; its GoogleMap keeps the markers it is given.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An empty View; the real fragment draws a map.
		return new View(getActivity());
	}
}
