/*
 * Serializable wind record that holds direction, velocity and gusts as strings; its setters are
 * package-private.
 */
package com.quavefen.shouldifly.types;

import java.io.Serializable;

public class Winds implements Serializable {

	public String getDirection() {
		return direction;
	}

	void setDirection(String d) {
		direction = d;
	}

	public String getVelocity() {
		return velocity;
	}

	void setVelocity(String v) {
		velocity = v;
	}

	public String getGusting() {
		return gusting;
	}

	void setGusting(String g) {
		gusting = g;
	}

	private String direction;
	private String velocity;
	private String gusting;
}
