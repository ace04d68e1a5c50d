// Stand-in for the Tuya BLE SDK's UnbindRep (the device's reply to unbind: status true when done; not
// served by any registry).
package com.tuya.sdk.ble.core.packet.bean;

public class UnbindRep extends StatusRep {
}
