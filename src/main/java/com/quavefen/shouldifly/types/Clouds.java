/*
 * Serializable cloud layer holding altitude and type as strings; only code in this package can
 * call its setters.
 */
package com.quavefen.shouldifly.types;

import java.io.Serializable;

public class Clouds implements Serializable {
	private String altitude;
	private String type;

	public String getAltitude() {
		return altitude;
	}

	void setAltitude(String altitude) {
		this.altitude = altitude;
	}

	public String getType() {
		return type;
	}

	void setType(String type) {
		this.type = type;
	}
}
