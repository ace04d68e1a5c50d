/*
 * Task base holding one value of type T, which clearValue drops to null.
 */
package ch.cec.ircontrol.util;

public abstract class HoldingTask<T> extends NoOpTask {

	private T value ;
	
	public HoldingTask(T value) {
		super();
		this.value = value;
	}

	public void clearValue() {
		this.value = null ;
	}
	
	public T getValue() {
		return value;
	}
	
}
