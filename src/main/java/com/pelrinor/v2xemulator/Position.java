package com.pelrinor.v2xemulator;

/**
 * This class represents a geographical position, as given in the trigger.json file.
 */
public class Position {

	public double latitude;
	public double longitude;

	/**
	 * constructor
	 * @param latitude latitude, in degrees
	 * @param longitude longitude, in degrees
	 */
	public Position(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		// %s prints each double in full, as in (48.8566, 2.3522).
		return String.format("(%1$s, %2$s)", latitude, longitude);
	}
}
