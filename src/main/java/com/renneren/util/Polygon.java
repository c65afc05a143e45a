/*
 * Holds a named ring of coordinates and tests whether a point lies inside it by ray casting. Each
 * edge that the point's ray crosses flips the result.
 */
package com.renneren.util;

import com.renneren.location.Coordinate;

import java.util.ArrayList;

public class Polygon {

	private String name;

	private ArrayList<Coordinate> points;

	public Polygon() {
	}

	public Polygon(String name) {
		this.points = new ArrayList<Coordinate>();
		this.name = name;
	}

	public Polygon(ArrayList<Coordinate> points, String name) {
		this.points = points;
		this.name = name;
	}

	/**
	 * Creates the list on first use, so it also works after the no-argument constructor. Returns
	 * this so that calls can be chained.
	 */
	public Polygon add(Coordinate geo) {
		if (this.points == null) {
			this.points = new ArrayList<Coordinate>();
		}
		this.points.add(geo);
		return this;
	}

	/**
	 * Implements the algoritm ray-casting to test whether if the provided geo
	 * point is within the current polygon
	 * */
	public boolean inside(Coordinate geo) {
		// Starting j at the last vertex makes the first edge close the ring from the last point
		// back to the first. An empty list skips the loop and gives false.
		int j = this.points.size() - 1;
		boolean isInside = false;

		for (int i = 0; i < this.points.size(); j = i++) {
			// Requiring the edge to straddle the point's longitude keeps the divisor nonzero. For
			// example, take the edge from (lat 0, lon 0) to (lat 2, lon 2) and the point (lat 0.5,
			// lon 1): the crossing latitude is 1, and 0.5 < 1 flips the result.
			if ((this.points.get(i).getLongitude() > geo.getLongitude()) != (this.points.get(j).getLongitude() > geo.getLongitude())
					&& (geo.getLatitude() < (this.points.get(j).getLatitude() - this.points.get(i).getLatitude())
							* (geo.getLongitude() - this.points.get(i).getLongitude())
							/ (this.points.get(j).getLongitude() - this.points.get(i).getLongitude()) + this.points.get(i).getLatitude())) {
				isInside = !isInside;
			}

		}

		return isInside;
	}

	public String getName() {
		return name;
	}

}
