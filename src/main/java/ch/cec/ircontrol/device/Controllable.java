package ch.cec.ircontrol.device;

import ch.cec.ircontrol.browse.Sink;

/**
 * Something switched off and on whose power state is read into a Sink.
 */
public interface Controllable {

	void readPowerState(Sink sink);
	
	void powerOff();
	
	void powerOn();
}
