/*
 * Sends stop_IRL to turn the gateway's IR learner off; the command is terminal.
 */
package ch.cec.ircontrol.itach;

public class StopLearnCommand extends GcCommand {
	@Override
	public String serialize() {
		return "stop_IRL\r\n";
	}

	@Override
	public void handleReply(String status) {
		super.handleReply(status);

		// Ignore Errors
		"IR Learner Disabled".equals(status);
	}

	/* (non-Javadoc)
	 *
	 * @see ch.cec.ircontrol.itach.GcCommand#isTerminal() */
	@Override
	public boolean isTerminal() {
		return true;
	}




}
