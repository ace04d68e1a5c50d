/*
 * A single handler, onEvent, receives each BLELinkEventModel as it arrives.
 */
package com.tuya.smart.interior.event;

/**
 * Event-bus subscriber for BLE link (online/offline) events posted by BleEventSender.
 */
public interface BLELinkEvent {
    void onEvent(BLELinkEventModel bleLinkEventModel);
}
