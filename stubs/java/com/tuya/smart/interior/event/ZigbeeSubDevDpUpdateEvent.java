// Stand-in for the Tuya SDK's ZigbeeSubDevDpUpdateEvent (not served by any registry): event-bus subscriber (dps reported by a gateway sub-device).
package com.tuya.smart.interior.event;

public interface ZigbeeSubDevDpUpdateEvent {
    void onEventMainThread(ZigbeeSubDevDpUpdateEventModel event);
}
