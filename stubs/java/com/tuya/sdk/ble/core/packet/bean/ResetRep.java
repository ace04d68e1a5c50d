// Stand-in for the Tuya BLE SDK's ResetRep (the device's reply to a factory reset: status true when done; not
// served by any registry).
package com.tuya.sdk.ble.core.packet.bean;

public class ResetRep extends StatusRep {
}
