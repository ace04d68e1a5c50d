// Stand-in for the Tuya BLE SDK's DpsSendRep (the device's reply to a dp command: status true when done; not
// served by any registry).
package com.tuya.sdk.ble.core.packet.bean;

public class DpsSendRep extends StatusRep {
}
