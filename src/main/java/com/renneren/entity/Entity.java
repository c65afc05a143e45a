package com.renneren.entity;

import com.renneren.util.JSONSerializer;

/**
 * Base of the entities shared with the server. Field names are the JSON keys (see JSONSerializer).
 */
public abstract class Entity {

	private int id;
	private long creationTime;
	private long lastModificationTime;
	private boolean locked;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	/**
	 * The entity as JSON; callers post it and parse it back.
	 */
	@Override
	public String toString() {
		return JSONSerializer.toJSONString(this);
	}

	/**
	 * Marker for the status enums of the parties (Client.Status, Driver.Status).
	 */
	public interface EnumInterface {
	}
}
