/*
 * Latitude, longitude and speed payload, sent once the last trajectory point is reached.
 */
package com.pelrinor.v2xemulator;

public class ShortCAMMessageWithSpeed {
	
	public double lat;
	public double lon;
	public double speed;
	
	public ShortCAMMessageWithSpeed(double lat, double lon, double speed) {
		this.lon = lon;
		this.lat = lat;
		this.speed = speed;
	}
}
