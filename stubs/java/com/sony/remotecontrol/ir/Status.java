package com.sony.remotecontrol.ir;

/**
 * Stand-in for the Sony IR SDK's error status.
 */
public enum Status {
	SERVICE_UNAVAILABLE
}
