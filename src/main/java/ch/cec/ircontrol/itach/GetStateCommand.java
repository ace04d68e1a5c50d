/*
 * Reads the state of one module:port pair. serialize builds the query, and handleReply keeps error
 * replies for getError and parses an integer state from other replies.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.util.StringUtils;

public class GetStateCommand extends GcCommand {
	
	private String response;
	private int state;
	private int module;
	private int port;
	
	public GetStateCommand(final int module, final int port) {
		super();
		
		this.module = module;
		this.port = port;
	}

	@Override
	public String serialize() {
		return "getstate," + this.module + ":" + this.port + "\r\n";
	}
	
	@Override
	public void handleReply(final String reply) {
		super.handleReply(reply);
		// Replies starting with "ERR" or "unknowncommand" are kept as the error text; any other
		// reply leaves response unchanged.
		if (reply != null && (reply.startsWith("ERR") || reply.startsWith("unknowncommand"))) {
			this.response = reply;
		}
		// getError here is the override below, so a state is parsed only when no error reply was
		// stored. For example, "x,1:2,1" sets state to 1.
		if (reply != null && getError() == null) {
			final String[] sa = reply.split(",");
			if (sa.length == 3 && StringUtils.isInteger(sa[2])) {
				this.state = Integer.parseInt(sa[2]);
			}
		}
	}
	
	/**
	 * Returns the error reply, or null when the gateway did not answer with an error.
	 */
	@Override
	public String getError() {
		return this.response;
	}
	
	/**
	 * Stays 0 until a three-field reply with an integer third field arrives.
	 */
	public int getState() {
		return this.state;
	}

}
