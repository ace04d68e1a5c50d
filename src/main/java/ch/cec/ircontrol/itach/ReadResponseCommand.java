package ch.cec.ircontrol.itach;

/**
 * Sends nothing and only collects the next unsolicited reply from the gateway, as the learn loop
 * uses it.
 */
public class ReadResponseCommand extends GcCommand {
	private String response;

	/* (non-Javadoc)
	 *
	 * @see ch.cec.ircontrol.itach.GcCommand#serialize() */
	@Override
	public String serialize() {
		// A null message means no request text is sent.
		return null;
	}

	/* (non-Javadoc)
	 *
	 * @see ch.cec.ircontrol.itach.GcCommand#handleReply(java.lang.String) */
	@Override
	public void handleReply(String response) {
		this.response=response;
	}

	/* (non-Javadoc)
	 *
	 * @see ch.cec.ircontrol.itach.GcCommand#isTerminal() */
	@Override
	public boolean isTerminal() {
		return true;
	}

	/**
	 * @return the response
	 */
	public String getResponse() {
		return response;
	}

}
