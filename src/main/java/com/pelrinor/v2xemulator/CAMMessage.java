package com.pelrinor.v2xemulator;

/**
 * Gson serialises every field here as the full CAM. _hasAnyChange is transient, so it stays out of
 * the JSON.
 */
public class CAMMessage {

	/*
	 * hidden object members
	 */
	private transient boolean _hasAnyChange = false;

	/*
	 * The json objects values
	 */
	private boolean lowbeamheadlight;
	private boolean highbeamheadlight;
	private boolean leftturnlight;
	private boolean rightturnlight;
	private boolean daytimelight;
	private boolean reverselight;
	private boolean foglight;
	private boolean parkinglight;
	private int gear;
	private double speed;
	
	private double lat;
	private double lon;
	
	/*
	 * constructor
	 */
	public CAMMessage(boolean lowbeamheadlight, boolean highbeamheadlight, boolean leftturnlight, boolean rightturnlight,
			boolean daytimelight, boolean reverselight, boolean foglight, boolean parkinglight, int gear, double speed, double lat, double lon) {
		this.lowbeamheadlight = lowbeamheadlight;
		this.highbeamheadlight = highbeamheadlight;
		this.leftturnlight = leftturnlight;
		this.rightturnlight = rightturnlight;
		this.daytimelight = daytimelight;
		this.reverselight = reverselight;
		this.foglight = foglight;
		this.parkinglight = parkinglight;
		this.gear = gear;
		this.speed = speed;
		this.lat = lat;
		this.lon = lon;
		// A new message counts as changed, so it is always sent once.
		_hasAnyChange = true;
	}
	
	/*
	 * conversions / setters / getters
	 */
	public ShortCAMMessage toShortCAMMessage() {
		return new ShortCAMMessage(lat, lon);
	}
	
	public ShortCAMMessageWithSpeed toShortCAMMessageWithSpeed() {
		return new ShortCAMMessageWithSpeed(lat, lon, speed);
	}

	/**
	 * @param lat the latitude to set
	 */
	public void setLat(double lat) {
		// The flag is only ever raised here and by the other setters. Only setHasAnyChange lowers
		// it. The comparison is exact, and NaN always counts as a change.
		_hasAnyChange |= this.lat != lat;
		this.lat = lat;
	}

	/**
	 * @param lon the lon to set
	 */
	public void setLon(double lon) {
		_hasAnyChange |= this.lon != lon;
		this.lon = lon;
	}

	/**
	 * @param position the Position whose latitude and longitude to set
	 */
	public void setPosition(Position position) {
		// Both setters feed the same flag, so a change in either coordinate marks the message.
		setLat(position.latitude);
		setLon(position.longitude);
	}

	/**
	 * @param speed the speed to set
	 */
	public void setSpeed(double speed) {
		_hasAnyChange |= this.speed != speed;
		this.speed = speed;
	}
	
	/**
	 * @return hasAnyChange
	 */
	public boolean hasAnyChange() {
		return _hasAnyChange;
	}

	/**
	 * @param b the hasAnyChange to set
	 */
	public void setHasAnyChange(boolean b) {
		this._hasAnyChange = b;
	}
}
