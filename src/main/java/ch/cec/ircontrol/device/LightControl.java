package ch.cec.ircontrol.device;

import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.event.Event;

/**
 * Common control surface for lights: power, level, speed and the sink that decides policy.
 */
public interface LightControl {

	void setPower(boolean on);
	
	void applyAction(Event event, Sink sink);
	
	void setLevel(float level);
	
	void setPolicy(Sink policy);
	
	void setSpeed(float fact);
	
	boolean isPowered();
	
}
