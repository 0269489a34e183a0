/*
 * Holds a list of Airports and an optional enforced string. setAirports copies the given array
 * into a new list, and getEnforced returns null for any stored value shorter than two characters.
 */
package com.quavefen.shouldifly.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AirportList implements Serializable {

	private String enforced;
	private List<Airports> airports = new ArrayList<Airports>();

	public String getEnforced() {
		if (enforced != null) {
			if (enforced.length() < 2) {
				return null;
			} else {
				return enforced;
			}
		} else {
			return enforced;
		}
	}

	public void setEnforced(String colo) {
		this.enforced = colo;
	}

	public List<Airports> getAirports() {
		return airports;
	}

	public void setAirports(Airports[] airports) {
		this.airports = new ArrayList<Airports>(airports.length);
		for (int i = 0; i < airports.length; i++) {
			this.airports.add(airports[i]);
		}
	}
}
