package com.pelrinor.v2xemulator;

/**
 * This class reprensents a short CAM message often shared by station.
 */
public class ShortCAMMessage {
	
	/**
	 * Serialised by Gson as only lat and lon.
	 */
	public double lat;
	public double lon;
	
	/**
	 * constructor
	 * @param lat latitude
	 * @param lon longitude
	 */
	public ShortCAMMessage(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}
	
}
