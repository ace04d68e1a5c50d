package ch.cec.ircontrol.device;

import ch.cec.ircontrol.browse.Sink;

/**
 * Something started and stopped whose power state is read into a Sink.
 */
public interface Controllable {

	void readPowerState(Sink sink);
	
	void start();
	
	void stop();
}
