// Stand-in for Google Maps Android API v2's LatLng (not served by any registry).
package com.google.android.gms.maps.model;

public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		// No clamping or wrapping, unlike Maps.
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
