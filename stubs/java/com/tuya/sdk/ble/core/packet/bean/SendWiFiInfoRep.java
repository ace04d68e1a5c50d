// Stand-in for the Tuya BLE SDK's SendWiFiInfoRep (the device's reply to the Wi-Fi credentials: status true when done; not
// served by any registry).
package com.tuya.sdk.ble.core.packet.bean;

public class SendWiFiInfoRep extends StatusRep {
}
