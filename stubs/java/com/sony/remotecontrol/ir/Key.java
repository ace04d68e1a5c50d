package com.sony.remotecontrol.ir;

/**
 * Stand-in for a Sony IR SDK key: a key of one type on a registered device.
 */
public class Key {

	private final String type;

	public Key(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
