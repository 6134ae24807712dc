package com.pelrinor.v2xemulator;

/**
 * Trajectory is composed of several segment.
 * Segment has two point associated. Middle point can be computed as the projection of the vector between the two points
 * in the middle of a sphere holding both (center of Earth if they are located on Earth)
 */
public class Trajectory {
	
	/***
	 * this inner class represent a segment of the trajectory,
	 * it is essentially constitued of two Positions.
	 * Since data often needs to be interpolated between these points,
	 * each Segment knows what is its starting distance and its overall length.
	 */
	public class Segment {
		
		private Position _p0;
		private Position _p1;
		
		/**
		 * the global length of the segment
		 */
		private double _length;
		
		/**
		 * the angular distance between the two points,
		 * multiply it by the radius of the earth to get the linear distance in meter.
		 */
		private double _angularDistance;
		
		/**
		 * since a trajectory is composed of several succesive segment,
		 * the initial distance represent the total length of all previous segment
		 */
		private double _initialDistance;
		
		private double _finalDistance;
		
		public Segment(Position start, Position end) {
			_p0 = start;
			_p1 = end;
			
			_initialDistance = 0;
			_angularDistance = GeographicalDistance.angularDistance(_p0, _p1);
			// Same radius as GeographicalDistance, so segment lengths match haversineDistance.
			_finalDistance = _length = _angularDistance * 6371000;
		}
		
		/**
		 * set initial distance of this segment, for continuity with previous.
		 */
		public void setInitialDistance(double dist) {
			// Keeps _finalDistance equal to _initialDistance + _length.
			_initialDistance = dist;
			_finalDistance = _initialDistance + _length;
		}
		
		/**
		 * inverse lerp
		 * @param distance distance from the beginning of the trajectory
		 * @return the fraction of this segment covered at the given distance
		 */
		public double inverseLerp(double distance){
			// E.g. initial 100 m, length 50 m, distance 125 m gives 0.5. A zero-length segment
			// divides by 0.
			return (distance - _initialDistance) / _length;
		}
		
		@Override
		public String toString() {
			return String.format("Segment : %1$s > %2$s"
					+ " // L = %3$s // %4$s >> %5$s", this._p0, this._p1, this._length, this._initialDistance, this._finalDistance);
		}
	}
	
	

	/**
	 * inner array of the trajectory
	 */
	private Segment[] _segments;
	
	/**
	 * 
	 * @param positions - the array of positions of the trajectory
	 */
	public Trajectory(Position[] positions) {
		// n positions give n - 1 segments. With fewer than two positions the constructor throws.
		_segments = new Segment[positions.length - 1];
		
		for(int i = 0; i < positions.length - 1; ++i) {
			_segments[i] = new Segment(positions[i], positions[i+1]);
			if(i > 0) {
				// Distances accumulate: segments of 100 m and 50 m cover 0..100 and 100..150.
				_segments[i].setInitialDistance(_segments[i-1]._finalDistance);
			}
		}
		
		_totalLength = _segments[_segments.length-1]._finalDistance;
	}
	
	/**
	 * Index of the last matched segment. CAMDeamon asks for growing distances, so searches resume
	 * here.
	 */
	int _lastRequestIndexResult = 0;
	double _totalLength;
	
	/**
	 * @param distance from begining of the trajectory to get the position
	 * @return the Position between 2 Positions of the trajectory
	 */
	public Position getPositionAtLinearDistance(double distance) {
		// Out-of-range distances return the endpoint objects themselves, which getLastPoint also
		// returns.
		if(distance <= 0) {
			return _segments[0]._p0;
		}
		if(distance >= _totalLength) {
			return _segments[_segments.length - 1]._p1;
		}
		
		Segment seg = null;
		// the cached segment only serves distances that don't lie before it
		int i = _segments[_lastRequestIndexResult]._initialDistance <= distance ? _lastRequestIndexResult : 0;
		do {
			// A distance on a shared point picks the earlier segment with t = 1. Since distance is
			// below the last final distance, some segment always matches.
			if(_segments[i]._finalDistance >= distance) {
				seg = _segments[i];
				_lastRequestIndexResult = i;
			}else{
				++i;
			}
		}while (seg == null && i < _segments.length) ;
		
		double t = seg.inverseLerp(distance);
		
		return GeographicalDistance.intermediatePoint(seg._p0, seg._p1, seg._angularDistance, t);
	}
	
	/**
	 * @param distance from begining of the trajectory to get the position
	 * @return the Position between 2 Positions of the trajectory
	 */
	public Position getPositionAtLinearDistanceFromStart(double distance) {
		// Same lookup without the cache: always scans from the first segment.
		if(distance <= 0) {
			return _segments[0]._p0;
		}
		if(distance >= _totalLength) {
			return _segments[_segments.length - 1]._p1;
		}
		
		Segment seg = null;
		int i = 0;
		do {
			if(_segments[i]._finalDistance >= distance) {
				seg = _segments[i];
			}
			++i;
		}while (seg == null && i < _segments.length) ;
		
		if(seg == null) {
			return _segments[0]._p0;
		}
		
		return GeographicalDistance.intermediatePoint(seg._p0, seg._p1, seg._angularDistance, seg.inverseLerp(distance));
	}
	
	/**
	 * The same object that getPositionAtLinearDistance returns past the end, which GenerateData
	 * compares against.
	 */
	public Position getLastPoint() {
		return _segments[_segments.length-1]._p1;
	}

	@Override
	public String toString() {
		String ret = "Trajectory :";
		for(Segment seg : _segments){
			ret += System.lineSeparator() + "\t" + seg.toString();
		}
		return ret;
	}
}
