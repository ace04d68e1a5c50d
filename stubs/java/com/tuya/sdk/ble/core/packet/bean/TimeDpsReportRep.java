// Stand-in for the Tuya BLE SDK's TimeDpsReportRep (dps the device reports with the time they were
// taken; not served by any registry). Its layout is this stand-in's own: the time in seconds as 4
// bytes, high byte first, then the dps as in DpsReportRep.
package com.tuya.sdk.ble.core.packet.bean;

public class TimeDpsReportRep extends DpsReportRep {
    public int dpTime;

    @Override
    public void parse(byte[] data) {
        if (data.length < 4) {
            success = false;
            return;
        }
        dpTime = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        readDps(data, 4);
    }
}
