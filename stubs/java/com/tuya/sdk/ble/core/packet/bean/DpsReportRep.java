// Stand-in for the Tuya BLE SDK's DpsReportRep (dps the device reports on its own; not served by
// any registry). The layout is the one dps are sent in (PacketCodec.buildMultiPacket): per dp one
// byte id, one byte type, one byte length, then the value bytes.
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;

import java.util.Arrays;

public class DpsReportRep extends Reps {
    public BLEDpResponseBean bleDpResponseBean;

    @Override
    public void parse(byte[] data) {
        readDps(data, 0);
    }

    /** A dp whose value runs past the data leaves the report unsuccessful. */
    protected void readDps(byte[] data, int offset) {
        BLEDpResponseBean bean = new BLEDpResponseBean();
        while (offset + 3 <= data.length) {
            int length = data[offset + 2] & 0xFF;
            if (offset + 3 + length > data.length) {
                success = false;
                return;
            }
            bean.getDpList().add(new BLEDpBean(data[offset] & 0xFF, data[offset + 1] & 0xFF,
                    Arrays.copyOfRange(data, offset + 3, offset + 3 + length)));
            offset += 3 + length;
        }
        success = offset == data.length;
        bleDpResponseBean = bean;
    }
}
