// Stand-in for the Tuya SDK's NetWorkStatusEventModel (not served by any registry): the phone's network
// is (not) available.
package com.tuya.smart.android.base.event;

public class NetWorkStatusEventModel {
    private final boolean available;

    public NetWorkStatusEventModel(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }
}
