package com.renneren.entity;

/**
 * The latest version of the app (version code and name) and the lowest version code still
 * supported.
 */
public class AppVersion extends Entity {

	private int version;
	private String name;
	private int minVersion;

	public AppVersion() {
	}

	public int getVersion() {
		return version;
	}

	public String getName() {
		return name;
	}

	/**
	 * The update must be installed when the installed version is no longer supported.
	 */
	public boolean isMandatory(int currentVersionCode) {
		return currentVersionCode < minVersion;
	}
}
