/*
 * Checks how a Trajectory turns a distance along its polyline of four close points into a
 * position. Both lookups must return the first point object itself at 0, must agree on a point
 * inside the third segment, and must return the last point object itself beyond the end.
 */
package com.pelrinor.v2xemulator;

import static com.pelrinor.v2xemulator.GeographicalDistance.haversineDistance;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class TrajectoryTest {

	@Test
	void givesThePositionAtALinearDistanceAlongIt() {
		Position[] points = { new Position(48.8566, 2.3522), new Position(48.8568, 2.3523), new Position(48.8570, 2.3522), new Position(48.8575, 2.3530) };
		Trajectory trajectory = new Trajectory(points);
		// The third segment starts after the first two segments, each measured by haversine.
		double thirdSegmentStart = haversineDistance(points[0], points[1]) + haversineDistance(points[1], points[2]);
		double thirdSegmentLength = haversineDistance(points[2], points[3]);

		// assertSame requires the very Position object given, not an equal copy.
		assertSame(points[0], trajectory.getPositionAtLinearDistance(0));
		assertSame(points[0], trajectory.getPositionAtLinearDistanceFromStart(0));

		// 30 m into the third segment: 30 m from its start and the rest of it from its end
		Position p = trajectory.getPositionAtLinearDistance(thirdSegmentStart + 30);
		assertEquals(30, haversineDistance(points[2], p), 1e-6);
		assertEquals(thirdSegmentLength - 30, haversineDistance(p, points[3]), 1e-6);
		// The from-start lookup must match the other one within 1e-12 degrees.
		Position fromStart = trajectory.getPositionAtLinearDistanceFromStart(thirdSegmentStart + 30);
		assertEquals(p.latitude, fromStart.latitude, 1e-12);
		assertEquals(p.longitude, fromStart.longitude, 1e-12);
		// then back to 5 m into the first segment
		assertEquals(5, haversineDistance(points[0], trajectory.getPositionAtLinearDistance(5)), 1e-6);

		assertSame(points[3], trajectory.getLastPoint());
		// One metre past the total length, both lookups must stop at the last point instead of
		// running beyond it.
		assertSame(trajectory.getLastPoint(), trajectory.getPositionAtLinearDistance(thirdSegmentStart + thirdSegmentLength + 1));
		assertSame(trajectory.getLastPoint(), trajectory.getPositionAtLinearDistanceFromStart(thirdSegmentStart + thirdSegmentLength + 1));
	}
}
