// Stand-in for the Tuya SDK's SubDeviceRelationUpdateEvent (not served by any registry): event-bus subscriber (a sub-device moved between meshes/gateways).
package com.tuya.smart.interior.event;

public interface SubDeviceRelationUpdateEvent {
    void onEventMainThread(SubDeviceRelationUpdateEventModel event);
}
