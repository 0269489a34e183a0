// Stand-in for Google Maps Android API v2's BitmapDescriptor (not served by any registry): the drawable's id.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
