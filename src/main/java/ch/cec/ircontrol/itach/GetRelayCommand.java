/*
 * Queries one relay connector with a get_RELAY request and maps the third comma field of the reply
 * to a RelayMode.
 */
package ch.cec.ircontrol.itach;

/**
 * Command to query the type of a given relay connector.
 * See {@link RelayMode} for possible types.
 * 
 */
public class GetRelayCommand extends GcCommand {

	private String response;
	private int module;
	private int port;

	public GetRelayCommand(final int module, final int port) {
		this.module = module;
		this.port = port;
	}
	
	@Override
	public String serialize() {
		return "get_RELAY," + this.module + ":" + this.port + "\r\n";
	}
	
	@Override
	public void handleReply(final String reply) {
		super.handleReply(reply);
		this.response = reply;
	}
		
	public RelayMode getRelayType() {
		if (this.response != null) {
			final String[] split = this.response.split(",");
			if (split.length == 3) {
				// The reply text "SPST" maps to SPST_SPST. A third field that matches none of the
				// four strings yields null rather than an exception, so callers must handle null
				// both before a reply and for unknown text.
				if ("SPST".equals(split[2])) {
					return RelayMode.SPST_SPST;
				} else if ("SPDT".equals(split[2])) {
					return RelayMode.SPDT;
				} else if ("DPDT".equals(split[2])) {
					return RelayMode.DPDT;
				} else if ("DISABLED".equals(split[2])) {
					return RelayMode.DISABLED;
				}
			}
		}

		return null;
	}

}
