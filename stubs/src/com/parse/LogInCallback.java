// Stand-in for the Parse SDK's LogInCallback (not served by any registry).
package com.parse;

public interface LogInCallback {
	void done(ParseUser user, ParseException e);
}
