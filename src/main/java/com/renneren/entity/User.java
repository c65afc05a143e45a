package com.renneren.entity;

/**
 * Common base of the app's persons; it holds their document types.
 */
public class User extends Entity {

	public enum DocumentType {
		CC,
		CE,
		NIT
	}
}
