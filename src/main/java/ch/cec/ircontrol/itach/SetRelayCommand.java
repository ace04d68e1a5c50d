/*
 * Sets one relay connector to a RelayType state by sending the constant's name in
 * "set_RELAY,module:port,NAME\r\n", and passes the reply to GcCommand's handling unchanged.
 */
package ch.cec.ircontrol.itach;

public class SetRelayCommand extends GcCommand {

	private int module;
	private int port;
	private RelayType relayState;

	public SetRelayCommand(final int module, final int port, final RelayType relayState) {
		this.module = module;
		this.port = port;
		this.relayState = relayState;
	}
	
	@Override
	public String serialize() {
		// relayState must not be null, because name() is called on it.
		return "set_RELAY," + this.module + ":" + this.port + "," + this.relayState.name() + "\r\n";
	}
	
	@Override
	public void handleReply(final String reply) {
		super.handleReply(reply);
	}

}
