/*
 * ValueHolder for a failure: it keeps the Throwable, a flag saying whether the failure is
 * recoverable, and a separate value slot that callers fill through setValue.
 */
package com.tuya.smart.common;

public class ErrorResult implements ValueHolder {

    protected final Throwable error;
    protected final boolean recoverable;
    /**
     * Starts as null; neither constructor sets it.
     */
    private Object value;

    /**
     * Failures built this way are always marked non-recoverable.
     */
    public ErrorResult(Throwable error) {
        this.error = error;
        this.recoverable = false;
    }

    public ErrorResult(Throwable error, boolean recoverable) {
        this.error = error;
        this.recoverable = recoverable;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    public Throwable getError() {
        return this.error;
    }

    public boolean isRecoverable() {
        return this.recoverable;
    }
}
