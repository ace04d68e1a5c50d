/*
 * Repeats a fixed array of actions in order on a ThreadPool task. start and stop share the running
 * flag, which the task also clears itself once the time limit passes.
 */
package ch.cec.ircontrol.action;

import java.util.Date;

import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

public class ActionRepeater {

	private Action[] actions;
	private boolean running = false;
	private long startTime;

	public ActionRepeater(Action[] actions) {
		this.actions = actions;
	}

	public synchronized void start() {
		if (actions==null) {
			return;
		}
		running = true;
		startTime = new Date().getTime();
		ThreadPool.execute(new NoOpTask() {

			@Override
			public void run() {
				// Repeat the actions until stopped, at most for 30 seconds
				while (running) {
					for (Action action : actions) {
						action.perform();
						// This sleep adds to the wait perform already applied for the same delay,
						// so an action with delay 500 waits about 1000 ms per pass unless its
						// trigger is "timing".
						int d = action.getDelay();
						if (d > 0) {
							ThreadPool.sleepQuietly(d);
						}
					}
					long testTime = new Date().getTime();
					if (testTime - startTime > 30 * 1000) {
						running = false;
					}
				}
				actions = new Action[] {};
			}
		}, "ActionRepeater");
	}

	public synchronized void stop() {
		running = false;
	}
}
