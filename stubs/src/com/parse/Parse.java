// Stand-in for the Parse SDK's Parse (not served by any registry): nothing to set up for the in-process ParseUser.
package com.parse;

import android.content.Context;

public class Parse {
	/**
	 * Empty, unlike Parse's setup.
	 */
	public static void initialize(Context context, String applicationId, String clientKey) {
	}
}
