/*
 * Sets the mode of one IR connector by sending the ConnectorType constant's name, e.g.
 * "set_IR,1:3,NAME\r\n"; mode must not be null.
 */
package ch.cec.ircontrol.itach;

public class SetIrCommand extends GcCommand {

	private int module;
	private int port;
	private ConnectorType mode;

	public SetIrCommand(final int module, final int port, final ConnectorType mode) {
		this.module = module;
		this.port = port;
		this.mode = mode;
	}
	
	@Override
	public String serialize() {
		return "set_IR," + this.module + ":" + this.port + "," + this.mode.name() + "\r\n";
	}
	
	/**
	 * The reply is ignored and, unlike in SetRelayCommand, is not passed on to
	 * GcCommand.handleReply.
	 */
	@Override
	public void handleReply(final String reply) {
	}

}
