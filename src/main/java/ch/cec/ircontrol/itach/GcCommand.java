/*
 * Base for commands sent to an iTach gateway: serialize gives the wire text, and the defaults
 * report no error and mark the command as not terminal.
 */
package ch.cec.ircontrol.itach;

public abstract class GcCommand {
	public abstract String serialize();

	public void handleReply(String status)
	{
		if ((status!=null) && (!status.startsWith("ERR")) && (!status.startsWith("unknowncommand")))
		{
			// Replies are not evaluated further here
		}

	}

	public String getError()
	{
		return null;
	}


	public boolean isTerminal()
	{
		return false;
	}
}
