// Stand-in for the Parse SDK's ParseException (not served by any registry): a failed sign-up or log-in.
package com.parse;

public class ParseException extends Exception {
	public ParseException(String message) {
		super(message);
	}
}
