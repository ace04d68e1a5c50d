package com.sony.remotecontrol.ir;

/**
 * Stand-in for the Sony IR remote-control SDK (not served by any registry): hands out a new
 * IrManager.
 */
public final class IrManagerFactory {

	private IrManagerFactory() {
	}

	public static IrManager getNewInstance() {
		return new IrManager();
	}
}
