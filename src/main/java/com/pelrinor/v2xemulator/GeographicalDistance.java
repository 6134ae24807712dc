package com.pelrinor.v2xemulator;

/**
 * All distances treat the Earth as a sphere of radius 6371000 m.
 */
public class GeographicalDistance {
	
	/**
	 * Computes the distance on a sphere between two points using Haversine formule.
	 * This method is more fitted than the SphericalLawOfCosinus for little distances.
	 * Sphere is considered to be the Earth, its center's radius is extracted and the radius of the sphere is multiplied.
	 * @param lat0 Latitude of the departure point, in degrees
	 * @param lon0 Longitude of the departure point, in degrees
	 * @param lat1 Latitude of the arrival point, in degrees
	 * @param lon1 Longitude of the arrival point, in degrees
	 * @return The distance between the two points, in meters
	 */
	public static double haversineDistance(double lat0, double lon0, double lat1, double lon1){
		// E.g. an angular distance of 0.001 rad gives 6371 m.
		return 6371000 * angularDistance(lat0, lon0, lat1, lon1);
	}

	public static double angularDistance(double lat0, double lon0, double lat1, double lon1) {
		double phi0 = Math.toRadians(lat0);
		double phi1 = Math.toRadians(lat1);

		double deltaPhi = Math.toRadians(lat1 - lat0);
		double deltaLambda = Math.toRadians(lon1 - lon0);

		// Example: a 1 degree latitude step gives deltaPhi of 0.01745 and a of about 7.6e-5. That
		// yields c of 0.01745 rad, about 111195 m.
		double a = Math.sin(deltaPhi * 0.5) * Math.sin(deltaPhi * 0.5) + Math.cos(phi0) * Math.cos(phi1) * Math.sin(deltaLambda * 0.5) * Math.sin(deltaLambda * 0.5);
		// The result is in radians, between 0 and pi.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		return c;
	}

	/**
	 * @return The haversine distance, in radians, between the given 2D points.
	 */
	public static double angularDistance(Position start, Position end){
		return angularDistance(start.latitude, start.longitude, end.latitude, end.longitude);
	}

	/**
	 * @return The haversine distance, in meters, between the given 2D points.
	 */
	public static double haversineDistance(Position start, Position end){
		return haversineDistance(start.latitude, start.longitude, end.latitude, end.longitude);
	}

	public static double sphericalLawOfCosDistance(double lat0, double lon0, double lat1, double lon1) {
		double phi0 = Math.toRadians(lat0);
		double phi1 = Math.toRadians(lat1);

		double deltaLambda = Math.toRadians(lon1 - lon0);

		// Less precise than haversine for short distances, because acos is flat near 1.
		double d = Math.acos(Math.sin(phi0) * Math.sin(phi1) + Math.cos(phi0) * Math.cos(phi1) * Math.cos(deltaLambda)) * 6371000;

		return d;
	}

	/**
	 * Great-circle midpoint. The longitude is lambda0 plus an offset and is not wrapped to
	 * -180..180.
	 */
	public static Position midPoint(Position start, Position end) {
		double phi0 = Math.toRadians(start.latitude);
		double phi1 = Math.toRadians(end.latitude);

		double lambda0 = Math.toRadians(start.longitude);
		double deltaLambda = Math.toRadians(end.longitude - start.longitude);

		double cosPhi0 = Math.cos(phi0);
		double cosPhi1 = Math.cos(phi1);
		double sinPhi0 = Math.sin(phi0);
		double sinPhi1 = Math.sin(phi1);

		double bx = cosPhi1 * Math.cos(deltaLambda);
		double by = cosPhi1 * Math.sin(deltaLambda);

		double phiM = Math.atan2(sinPhi0 + sinPhi1, Math.sqrt((cosPhi0 + bx) * (cosPhi0 + bx) + by * by));
		double lambdaM = lambda0 + Math.atan2(by, cosPhi0 + bx);

		phiM = Math.toDegrees(phiM);
		lambdaM = Math.toDegrees(lambdaM);

		return new Position(phiM, lambdaM);
	}

	/**
	 * Returns the position of an intermediate point towards
	 * the given start and end point, defined by a value between
	 * 0 and 1.
	 * 
	 * @param lat0 Latitude of the first point (in degrees)
	 * @param lon0 Longitude of the first point (in degrees)
	 * @param lat1 Latitude of the second point (in degrees)
	 * @param lon1 Longitude of the second point (in degrees)
	 * @param d Angular distance between the two points
	 * @param t Position between the two points, with 0 = lat0,lon0 and 1 = lat1,lon1
	 * @return The computed position
	 */
	public static Position intermediatePoint(double lat0, double lon0, double lat1, double lon1, double d, double t){
		double phi0 = Math.toRadians(lat0);
		double phi1 = Math.toRadians(lat1);
		double lambda0 = Math.toRadians(lon0);
		double lambda1 = Math.toRadians(lon1);
		
		double a, b, phi, lambda, x, y, z;

		double cosPhi0 = Math.cos(phi0);
		double cosPhi1 = Math.cos(phi1);
		double sinPhi0 = Math.sin(phi0);
		double sinPhi1 = Math.sin(phi1);
		double cosLambda0 = Math.cos(lambda0);
		double cosLambda1 = Math.cos(lambda1);
		double sinLambda0 = Math.sin(lambda0);
		double sinLambda1 = Math.sin(lambda1);

		// Slerp weights: t = 0 gives a = 1, b = 0, the start point; t = 1 gives the end point.
		// Identical points make d = 0 and both weights 0/0.
		a = Math.sin((1 - t) * d) / Math.sin(d);
		b = Math.sin(t * d) / Math.sin(d);

		x = a * cosPhi0 * cosLambda0 + b * cosPhi1 * cosLambda1;
		y = a * cosPhi0 * sinLambda0 + b * cosPhi1 * sinLambda1;
		z = a * sinPhi0 + b * sinPhi1;

		// The unit vector is turned back into degrees, with longitude in -180..180.
		phi = Math.atan2(z, Math.sqrt(x * x + y * y));
		lambda = Math.atan2(y, x);
		
		phi = Math.toDegrees(phi);
		lambda = Math.toDegrees(lambda);

		return new Position(phi, lambda);
	}
	
	/**
	 * Returns the position of an intermediate point towards
	 * the given start and end point, defined by a value between
	 * 0 and 1.
	 * 
	 * @param start The starting point
	 * @param end The ending point
	 * @param d Angular distance between the two points
	 * @param t Position between the two points, with 0 = start and 1 = end
	 * @return The new position
	 */
	public static Position intermediatePoint(Position start, Position end, double d, double t){
		return intermediatePoint(start.latitude, start.longitude, end.latitude, end.longitude, d, t);
	}
	
	/**
	 * Returns the position of an intermediate point towards
	 * the given start and end point, defined by a value between
	 * 0 and 1. The angular distance between the points is computed.
	 * @param lat0 Latitude of the first point (in degrees)
	 * @param lon0 Longitude of the first point (in degrees)
	 * @param lat1 Latitude of the second point (in degrees)
	 * @param lon1 Longitude of the second point (in degrees)
	 * @param t Position between the two points, with 0 = lat0,lon0 and 1 = lat1,lon1
	 * @return The computed position
	 */
	public static Position intermediatePoint(double lat0, double lon0, double lat1, double lon1, double t){
		// Recomputes d on each call. The overload taking d avoids that when it is cached.
		double d = angularDistance(lat0, lon0, lat1, lon1);
		return intermediatePoint(lat0, lon0, lat1, lon1, d, t);
	}

}
