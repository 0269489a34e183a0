// Stand-in for Google Play services' GooglePlayServicesUtil (not served by any registry): always available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS; the real check varies by device.
		return ConnectionResult.SUCCESS;
	}
}
