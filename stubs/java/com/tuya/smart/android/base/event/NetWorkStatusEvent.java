// Stand-in for the Tuya SDK's NetWorkStatusEvent (not served by any registry): event-bus subscriber for
// the phone's network coming and going.
package com.tuya.smart.android.base.event;

public interface NetWorkStatusEvent {
    void onEvent(NetWorkStatusEventModel event);
}
