/*
 * Runnable carrying one value fixed at construction, read through getValue.
 */
package ch.cec.ircontrol.util;

public abstract class ResultRunnable<T> implements Runnable {

	private final T value ;
	
	public ResultRunnable(T value) {
		this.value = value;
	}
	
	public T getValue() {
		return value;
	}

}
