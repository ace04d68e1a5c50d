/*
 * Tracks a batch of loading work that yields ViewLinkWidget items. Callers raise a pending count
 * with increment and lower it with decrement, and the callback fires once the count reaches zero
 * or less. A loader made with a parent passes every added item up to it and also keeps its own
 * copy. The running, cancelled and progress values are only stored here and read back.
 */
package ch.cec.ircontrol.browse;

import ch.cec.ircontrol.widget.ViewLinkWidget;

import java.util.ArrayList;

public class Loader {

	public enum Mode {
		MAIN,
		THREAD
	}

	public interface Callback {
		void onComplete();
	}

	private final Mode mode;
	private Callback callback;
	private ArrayList<ViewLinkWidget> items = new ArrayList<>();
	private Loader parent;
	private boolean cancelled = false;
	private boolean running = true;
	private int pending = 0;
	private int progress = 0;

	public Loader() {
		this(Mode.THREAD);
	}

	public Loader(Mode mode)
	{
		this.mode = mode;
	}

	public Loader(Loader parent)
	{
		this(Mode.THREAD);
		this.parent = parent;
	}

	public void stop() {
		running = false;
	}

	public void setCallback(Callback cb)
	{
		this.callback = cb;
	}

	public void add(ViewLinkWidget item)
	{
		if (parent != null) {
			parent.add(item);
		}
		items.add(item);
	}

	/**
	 * The callback can fire more than once, on each decrement that leaves pending at zero or
	 * below, including one that pushes it below zero.
	 */
	public synchronized void decrement(int n)
	{
		pending -= n;
		if (pending <= 0) {
			if (callback != null) {
				callback.onComplete();
			}
		}
	}

	/**
	 * After this, added items no longer reach the former parent.
	 */
	public void clear() {
		callback = null;
		parent = null;
		items.clear();
	}

	public synchronized void increment(int n)
	{
		pending += n;
	}

	public void removeCallback(Callback cb)
	{
		if (callback == cb) {
			callback = null;
		}
	}

	public int getProgress()
	{
		return progress;
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
	}

	public Mode getMode()
	{
		return mode;
	}

	public ViewLinkWidget[] getItems()
	{
		return items.toArray(new ViewLinkWidget[items.size()]);
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isIdle() {
		return pending == 0;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
	}
}
