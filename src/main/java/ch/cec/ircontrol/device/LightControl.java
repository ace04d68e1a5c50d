package ch.cec.ircontrol.device;

import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.event.Event;

/**
 * Common control surface for lights: power, level, and reading the current level into a sink.
 */
public interface LightControl {

	void setPower(boolean on);
	
	void readLevelFromEvent(Event event, Sink sink);
	
	void setLevel(float level);
	
	void readLevel(Sink sink);
	
	void setLevelUnregistered(float level);
	
	boolean isPowered();
	
}
