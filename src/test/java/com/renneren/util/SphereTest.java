package com.renneren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The haversine distance that the end-of-ride check and the fares rest on. */
public class SphereTest {

	@Test
	public void distanceAndRadiusCheck() {
		Sphere earth = new Sphere(6371000);
		// One degree of latitude is about 111.2 km anywhere.
		assertEquals(111195, earth.getDistance(4.0, -74.0, 5.0, -74.0), 1);
		// One degree of longitude shrinks with the cosine of the latitude.
		assertEquals(111195 * Math.cos(Math.toRadians(60)), earth.getDistance(60.0, 10.0, 60.0, 11.0), 200);
		assertTrue(earth.isInsideTheRadius(4.6, -74.08, 200, 4.601, -74.08));
		assertFalse(earth.isInsideTheRadius(4.6, -74.08, 100, 4.601, -74.08));
	}
}
