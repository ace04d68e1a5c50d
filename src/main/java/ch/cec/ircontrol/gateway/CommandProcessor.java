package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.device.Device2;

/**
 * Processes an IR Command using a gateway
 * 
 * 
 */
public interface CommandProcessor {

	/**
	 * Process an IR Command
	 * 
	 * @param device
	 * @param command
	 */
	public void processCommand(Device2 device, IrCommand command);

}
