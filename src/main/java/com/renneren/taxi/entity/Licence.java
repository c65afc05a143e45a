/*
 * An Entity subtype whose only own member is the Category enum.
 */
package com.renneren.taxi.entity;

import com.renneren.entity.Entity;

public class Licence extends Entity {

	public enum Category {
		A1,
		A2,
		B1,
		B2,
		B3,
		C1,
		C2,
		C3
	}
}
