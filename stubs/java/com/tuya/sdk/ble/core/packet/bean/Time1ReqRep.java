// Stand-in for the Tuya BLE SDK's Time1ReqRep (the device asking for the time; it carries no fields; not served
// by any registry).
package com.tuya.sdk.ble.core.packet.bean;

public class Time1ReqRep extends Reps {
}
