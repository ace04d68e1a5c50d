/*
 * Holds a time and an index, both fixed at construction, with getters and no setters.
 */
package com.tuya.smart.common;

public class TimestampedValue {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_FIRST = 1;
    public static final int TYPE_SECOND = 2;

    private long time;
    private int index;

    /**
     * The constructor accepts any index without checking it against the TYPE constants.
     */
    public TimestampedValue(long time, int index) {
        this.time = time;
        this.index = index;
    }

    public long getTime() {
        return time;
    }

    public int getIndex() {
        return index;
    }

}
