/*
 * Task base carrying an optional target object, a result slot and a done flag that callers set and
 * read themselves; none of them is guarded by a lock.
 */
package ch.cec.ircontrol.util;

public abstract class ContextualTask extends NoOpTask {

	private Object target;
	private Object result;
	private boolean done;
	
	public ContextualTask() {
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public ContextualTask(Object target) {
		this.target = target;
	}
	
	public Object getTarget() {
		return target;
	}

	public Object getResult() {
		return result;
	}

	public boolean isDone() {
		return done;
	}

	public void markDone() {
		done = true;
	}

}
