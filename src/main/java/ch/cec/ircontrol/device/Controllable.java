package ch.cec.ircontrol.device;

import ch.cec.ircontrol.browse.Sink;

/**
 * Something started and stopped that receives its Sink through handle.
 */
public interface Controllable {

	void handle(Sink sink);
	
	void start();
	
	void stop();
}
