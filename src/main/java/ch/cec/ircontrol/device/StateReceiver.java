/*
 * Takes status text and exposes the StatusSource reported as its state.
 */
package ch.cec.ircontrol.device;

import ch.cec.ircontrol.gateway.StatusSource;

public interface StateReceiver {

	void setStatus(String text);
	
	StatusSource getState();
}
