// Stand-in for the Tuya SDK's DevUpdateEvent (not served by any registry): event-bus subscriber (a gateway/device of the home was updated).
package com.tuya.smart.interior.event;

public interface DevUpdateEvent {
    void onEventMainThread(DevUpdateEventModel event);
}
