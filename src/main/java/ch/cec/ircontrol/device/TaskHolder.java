/*
 * Exposes a task whose progress is a count against a total, plus a running flag.
 */
package ch.cec.ircontrol.device;

public interface TaskHolder {

	Task getTask();
	
	public interface Task {
		int getProgress();
		
		int getTotal();

		boolean isRunning();
	}
}
