// Stand-in for the Tuya SDK's DeviceUpdateEvent (not served by any registry): event-bus subscriber (a device was removed (mode 1) or its info updated (mode 2)).
package com.tuya.smart.interior.event;

public interface DeviceUpdateEvent {
    void onEventMainThread(DeviceUpdateEventModel event);
}
