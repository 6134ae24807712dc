/*
 * Checks the great-circle helpers on one New York to London pair: the haversine distance against a
 * known length and against the spherical law of cosines, and the midpoint against the intermediate
 * point at fraction 0.5.
 */
package com.pelrinor.v2xemulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GeographicalDistanceTest {

	private final Position newYork = new Position(40.7128, -74.0060);
	private final Position london = new Position(51.5074, -0.1278);

	@Test
	void measuresTheDistanceBetweenTwoPlaces() {
		// New York to London: 5570 km on a great circle
		double distance = GeographicalDistance.haversineDistance(newYork, london);
		// Distances are in metres, so the tolerance is 1 km.
		assertEquals(5570000, distance, 1000);
		// Both formulas must agree within one metre.
		assertEquals(distance, GeographicalDistance.sphericalLawOfCosDistance(newYork.latitude, newYork.longitude, london.latitude, london.longitude), 1);
	}

	@Test
	void findsThePointHalfway() {
		Position mid = GeographicalDistance.midPoint(newYork, london);
		Position intermediate = GeographicalDistance.intermediatePoint(newYork.latitude, newYork.longitude, london.latitude, london.longitude, 0.5);
		assertEquals(mid.latitude, intermediate.latitude, 1e-9);
		assertEquals(mid.longitude, intermediate.longitude, 1e-9);

		double half = GeographicalDistance.haversineDistance(newYork, london) / 2;
		// The midpoint must split the distance into two equal halves, each within a millimetre.
		assertEquals(half, GeographicalDistance.haversineDistance(newYork, mid), 1e-3);
		assertEquals(half, GeographicalDistance.haversineDistance(mid, london), 1e-3);
	}
}
