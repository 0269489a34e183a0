/*
 * Pairs a NOTAM's raw text with a readable form and a risk value.
 */
package com.quavefen.shouldifly.types;

public class ParsedNotam {
	public String raw;
	public String friendly;
	public int risk = 0;

	public ParsedNotam(String s, String f, int r) {
		raw = s;
		friendly = f;
		this.risk = r;
	}

	/**
	 * A notice entry with risk 999, far above the default 0, whose raw and friendly text are
	 * identical.
	 */
	public static ParsedNotam getOfflineEntry() {
		return new ParsedNotam(
				"*** These NOTAMs are from the last time you loaded them. We were unable to load the most current NOTAMs. ***",
				"*** These NOTAMs are from the last time you loaded them. We were unable to load the most current NOTAMs. ***",
				999);
	}
}
