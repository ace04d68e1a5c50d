/*
 * Builds a setstate request that sets the state of one module:port output.
 */
package ch.cec.ircontrol.itach;

public class SetStateCommand extends GcCommand {
	private int state;
	private int module;
	private int port;

	public SetStateCommand(int module, int port, int state)
	{
		this.module=module;
		this.port=port;
		this.state=state;
	}

	/* (non-Javadoc)
	 *
	 * @see ch.cec.ircontrol.itach.GcCommand#serialize() */
	@Override
	public String serialize() {
		// Module 1, port 2 and state 1 serialize to "setstate,1:2,1" followed by CRLF.
		StringBuilder result = new StringBuilder("setstate,")
		.append(module).append(":")
		.append(port).append(",")
		.append(state)
		.append("\r\n");
		return result.toString();
	}

	@Override
	public void handleReply(String status) {
		super.handleReply(status);
	}

}
