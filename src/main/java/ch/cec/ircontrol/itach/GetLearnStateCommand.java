/*
 * Asks the gateway with get_IRL whether the IR learner is on, and records an error when the reply
 * does not confirm it.
 */
package ch.cec.ircontrol.itach;

public class GetLearnStateCommand extends GcCommand {
	private String error;

	@Override
	public String serialize() {
		return "get_IRL\r\n";
	}

	@Override
	public void handleReply(String status) {
		// The reply counts as success only when the whole reply is a leading part of "IR Learner
		// Enabled", for example exactly that text; a null reply or any other text sets the error.
		if ((status==null) || (!"IR Learner Enabled".startsWith(status)))
			error="Unknown Error";
	}

	/* (non-Javadoc)
	 *
	 * @see ch.cec.ircontrol.itach.GcCommand#getError() */
	@Override
	public String getError() {
		return error;
	}

	/* (non-Javadoc)
	 *
	 * @see ch.cec.ircontrol.itach.GcCommand#isTerminal() */
	@Override
	public boolean isTerminal() {
		return true;
	}
}
