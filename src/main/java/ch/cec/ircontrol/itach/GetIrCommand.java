/*
 * Asks the gateway for the mode of one module:port IR connector and turns the stored reply text
 * into a ConnectorType.
 */
package ch.cec.ircontrol.itach;

public class GetIrCommand extends GcCommand {

	private String response;
	private int module;
	private int port;

	public GetIrCommand(final int module, final int port) {
		this.module = module;
		this.port = port;
	}
	
	@Override
	public String serialize() {
		return "get_IR," + this.module + ":" + this.port + "\r\n";
	}
	
	@Override
	public void handleReply(final String reply) {
		this.response = reply;
	}
		
	public ConnectorType getIrMode() {
		if (this.response != null) {
			final String[] split = this.response.split(",");
			// Only a reply of exactly three comma fields is read. For example, "x,1:3,NAME" gives
			// ConnectorType.valueOf("NAME"), and a third field that matches no constant makes
			// valueOf throw IllegalArgumentException.
			if (split.length == 3) {
				return ConnectorType.valueOf(split[2]);
			}
		}

		// Null before any reply arrives and for replies of any other shape.
		return null;
	}

}
