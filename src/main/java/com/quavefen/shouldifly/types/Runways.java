/*
 * Serializable record of one runway's name, wind components and dimensions. The name, crosswind
 * and gusting setters are package-private, so only code in this package can set them.
 */
package com.quavefen.shouldifly.types;

import java.io.Serializable;

public class Runways implements Serializable {

	public String getName() {
		return name;
	}

	void setName(String n) {
		name = n;
	}

	public String getCrosswind() {
		return crosswind;
	}

	void setCrosswind(String c) {
		crosswind = c;
	}

	public String getGusting() {
		return gusting;
	}

	void setGusting(String g) {
		gusting = g;
	}

	/**
	 * The wind component getters return 0 for an unset value, so callers can do arithmetic without
	 * null checks.
	 */
	public Integer getCross() {
		return (cross == null) ? 0 : cross;
	}

	public void setCross(Integer c) {
		cross = c;
	}

	public Integer getHead() {
		return (head == null) ? 0 : head;
	}

	public void setHead(Integer h) {
		head = h;
	}

	public Integer getGustCross() {
		return (gust_cross == null) ? 0 : gust_cross;
	}

	public void setGustCross(Integer g) {
		gust_cross = g;
	}

	public Integer getGustHead() {
		return (gust_head == null) ? 0 : gust_head;
	}

	public void setGustHead(Integer g) {
		gust_head = g;
	}

	/**
	 * Unlike the wind components, length and width return null when never set.
	 */
	public Integer getLength() {
		return length;
	}

	public void setLength(Integer l) {
		length = l;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer w) {
		width = w;
	}

	public String getSurface() {
		return surface;
	}

	public void setSurface(String s) {
		surface = s;
	}

	private String name;
	private String crosswind;
	private String gusting;
	private Integer cross;
	private Integer head;
	private Integer gust_cross;
	private Integer gust_head;
	private Integer length;
	private Integer width;
	private String surface;

}
