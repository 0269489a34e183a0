// Stand-in for the Parse SDK's SignUpCallback (not served by any registry).
package com.parse;

public interface SignUpCallback {
	void done(ParseException e);
}
