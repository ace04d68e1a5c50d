/*
 * Declares one callback, refresh, which takes no arguments and returns nothing.
 */
package ch.cec.ircontrol.device;

public interface Refreshable {
	public void refresh();

}
