/*
 * A TCP command that is also a Sink. It forwards each written model to the listener given at
 * construction, or drops it when that listener is null. clone passes the same listener on.
 */
package ch.cec.ircontrol.command;

import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.device.Device2;

public class TcpCommandWithListener extends TcpCommand implements Sink
{
	private Sink listener;
	
	public TcpCommandWithListener(Device2 remote, Sink listener)
	{
		super(remote);
		
		this.listener = listener;
	}

	@Override
	public void write(Object model)
	{
		Sink listener = this.listener;
		if (listener != null)
		{
			listener.write(model);
		}
	}
	
	@Override
	public TcpCommand clone()
	{
		TcpCommandWithListener clone = new TcpCommandWithListener(getRemote(), listener);
		copyTo(clone);
		return clone;
	}
}
