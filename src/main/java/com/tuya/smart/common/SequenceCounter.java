package com.tuya.smart.common;

/**
 * Global wrapping sequence counter.
 */
public class SequenceCounter {

    private static final SequenceCounter INSTANCE = new SequenceCounter();

    /**
     * Starts at the maximum so the first call wraps and returns 2. Returned values stay within
     * 2..16777216.
     */
    private int seq = Integer.MAX_VALUE;

    public static SequenceCounter getInstance() {
        return INSTANCE;
    }

    public void setSequence(int i) {
        seq = i;
    }

    public int nextSequence() {
        // wrap around once the value exceeds 24 bits
        if (seq > 16777215) seq = 1;
        return ++seq;
    }
}
