/*
 * Holds the fields that Gson reads from the trigger JSON file. CAMDeamon uses only the cam part,
 * namely its timestamp, speed and trajectory, and then calls toCAMMessage.
 */
package com.pelrinor.v2xemulator;

/**
 * This class represents the exact structure of the trigger.json file
 */
public class CreationTrigger {
	
	public String action;
	public int id;
	public int stationid;
	public int station_type;

	public class GN {
		public String gn_addr;
		public int geobc_fwd_alg;
	}

	public GN gn;

	public class DENM {
		public boolean forwarding;
		public boolean forceactionid;
		public boolean autoupdate;
	}
	public DENM denm;

	public class IVI {
		public boolean autoupdate;
	}
	public IVI ivi;

	public Position position;

	public class CAM {
		/**
		 * This is in milliseconds. CAMDeamon adds the 2004-01-01 offset when the value lies below
		 * it, or replaces the value when -overrideTimestamp is given.
		 */
		public long timestamp;
		/**
		 * Trajectory builds length minus one segments, so this needs at least two points.
		 */
		public Position[] trajectory;
		public boolean lowbeamheadlight;
		public boolean highbeamheadlight;
		public boolean leftturnlight;
		public boolean rightturnlight;
		public boolean daytimelight;
		public boolean reverselight;
		public boolean foglight;
		public boolean parkinglight;
		public int gear;
		public double speed; //in cm/s

		/**
		 * Instantiates a new CAMMessage with this CAM data.
		 * @return CAMMessage
		 */
		public CAMMessage toCAMMessage() {
			// Latitude and longitude start at 0, 0. The daemon sets the real position before its
			// first send.
			return new CAMMessage(lowbeamheadlight, highbeamheadlight, leftturnlight, rightturnlight, 
					daytimelight, reverselight, foglight, parkinglight, gear, speed, 0, 0);
		}
	}

	public CAM cam;
}
