/*
 * Named item that forwards each written signal to the listener given at construction; with a null
 * listener signals are dropped, and a clone shares the same listener.
 */
package ch.cec.ircontrol.command;

import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.device.Device2;

public class CallbackItem extends NamedItem implements Sink {

	private Sink listener;
	
	public CallbackItem(Device2 device, String name, Sink listener2) {
		super(device, name);
		listener = listener2;
	}

	@Override
	public void write(Object signal) {
		if (listener != null) {
			listener.write(signal);
		}
	}

	@Override
	public NamedItem clone() {
		CallbackItem clone = new CallbackItem(getRemote(), getName(), listener);
		copyTo(clone);
		return clone;
	}

}
