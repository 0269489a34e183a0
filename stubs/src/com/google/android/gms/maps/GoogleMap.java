// Stand-in for Google Maps Android API v2's GoogleMap (not served by any registry): keeps the markers added.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	/** The markers added, in order, for a run to read. */
	public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

	GoogleMap() {
	}

	/**
	 * Returns no Marker, unlike the Maps API.
	 */
	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}
}
