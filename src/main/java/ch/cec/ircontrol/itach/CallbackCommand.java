/*
 * A SequenceCommand that is also a Sink and passes every element it receives to the listener given
 * at construction. SerialTarget.execute builds one per call so that replies reach a
 * caller-supplied sink.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.device.Device2;

public class CallbackCommand extends SequenceCommand implements Sink {

	private Sink listener;

	public CallbackCommand(final Device2 remote, final Sink listener) {
		super(remote);
		this.listener = listener;
	}

	/**
	 * A callback for the command with the given id.
	 */
	public CallbackCommand(final Device2 remote, final String id, final Sink listener) {
		this(remote, listener);
		setId(id);
	}

	/**
	 * Takes the same path as write, so both entry points reach the listener.
	 */
	public void callback(final Object element) {
		write(element);
	}

	/**
	 * @see ch.cec.ircontrol.browse.Sink#write(java.lang.Object)
	 */
	@Override
	public void write(final Object element) {
		// With no listener, elements are dropped without notice.
		if (this.listener != null) {
			this.listener.write(element);
		}
	}

	/**
	 * @see ch.cec.ircontrol.itach.SequenceCommand#clone()
	 */
	@Override
	public SequenceCommand clone() {
		// The clone shares this listener object instead of copying it, and copyTo then fills in
		// the sequence data.
		final CallbackCommand result = new CallbackCommand(getRemote(), this.listener);
		copyTo(result);
		return result;
	}

}
