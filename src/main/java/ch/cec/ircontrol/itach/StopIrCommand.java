/*
 * Tells the gateway to stop IR output on the target's module and port, and marks the command as
 * terminal.
 */
package ch.cec.ircontrol.itach;

public class StopIrCommand extends GcCommand {
	private GcItachTarget target;

	public StopIrCommand(GcItachTarget target)
	{
		this.target=target;
	}

	/* (non-Javadoc)
	 *
	 * @see ch.cec.ircontrol.itach.GcCommand#serialize() */
	@Override
	public String serialize() {
		// A target with module 1 and port 3 gives "stopir,1:3" followed by CRLF.
		StringBuilder result = new StringBuilder("stopir,")
		.append(target.getModule()).append(":")
		.append(target.getPort())
		.append("\r\n");
		return result.toString();
	}

	@Override
	public void handleReply(String status) {
		super.handleReply(status);

		// Ignore Errors
		status.startsWith("stopir");
	}

	/* (non-Javadoc)
	 *
	 * @see ch.cec.ircontrol.itach.GcCommand#isTerminal() */
	@Override
	public boolean isTerminal() {
		return true;
	}
}
