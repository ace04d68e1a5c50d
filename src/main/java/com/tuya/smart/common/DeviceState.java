/*
 * Holds mutable display and status data for one device entry: a name, a URL, a count, an index and
 * visible, locked, checked and enabled flags, each with its own getter and setter. Nothing here
 * checks values or ties one field to another.
 */
package com.tuya.smart.common;

public class DeviceState {
    private String name;
    private boolean visible;
    private boolean locked;
    private boolean checked;
    private boolean enabled;
    private int count;
    private String url;
    /**
     * Starts at -1 rather than 0, so an instance whose index was never set reads -1.
     */
    private int index = -1;
    /**
     * Four state codes numbered 0 to 3; none of this class's fields is set from them.
     */
    public static final int STATE_INIT=0;
    public static final int STATE_RUNNING=1;
    public static final int STATE_DONE=2;
    public static final int STATE_FAILED=3;

    public String getName() {
        return name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getIndex() {
        return index;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getUrl() {
        return url;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getCount() {
        return count;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
