package ch.cec.ircontrol.gateway;

import java.util.Date;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

/**
 * Enforces a minimum gap between calls by blocking the calling thread.
 */
public class Throttle {

	private long lastTime;
	private int intervalMs;

	/**
	 * @param intervalMs
	 *            minimum time in milliseconds between two executions
	 */
	public Throttle(int intervalMs) {
		this.intervalMs = intervalMs;
	}

	public void throttle() {
		long actTime;
		long timePassed;
		// Only reading and updating the timestamp is locked; waiting happens outside the lock, so
		// concurrent callers measure from each other's scheduled release times.
		synchronized (this) {
			actTime = new Date().getTime();
			timePassed = actTime - this.lastTime;
			this.lastTime = timePassed < this.intervalMs ? this.lastTime + this.intervalMs : actTime;
		}
		if (timePassed < this.intervalMs) {
			long timeToWait = this.intervalMs - timePassed;
			Log.log("Doser stops execution for " + timeToWait
					+ " milliseconds", LogCategory.APPLICATION);
			long current = new Date().getTime();
			// Sleeps repeat until the deadline passes, so waking early or being interrupted does
			// not shorten the wait. With an interval of 500 and 200 ms passed, the caller waits
			// about 300 ms.
			while (current + timeToWait - new Date().getTime() > 0) {
				try {
					Thread.sleep(timeToWait);
				} catch (Exception e) {
				}
			}
		}
	}
}
