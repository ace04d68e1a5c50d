// Stand-in for the Tuya BLE SDK's DeviceStatusSendRep (the device's reply to a status query: status true when done; not
// served by any registry).
package com.tuya.sdk.ble.core.packet.bean;

public class DeviceStatusSendRep extends StatusRep {
}
