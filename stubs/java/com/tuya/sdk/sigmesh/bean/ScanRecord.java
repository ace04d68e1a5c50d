// Stand-in for the Tuya SIG-mesh SDK's ScanRecord (a BLE advert taken apart into its service UUIDs
// and service data, as android.bluetooth.le.ScanRecord does; not served by any registry); only the
// members the in-repo com.tuya files call.
package com.tuya.sdk.sigmesh.bean;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ScanRecord {
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;
    private final List<ParcelUuid> serviceUuids;
    private final Map<ParcelUuid, byte[]> serviceData;

    private ScanRecord(List<ParcelUuid> serviceUuids, Map<ParcelUuid, byte[]> serviceData) {
        this.serviceUuids = serviceUuids;
        this.serviceData = serviceData;
    }

    /** Null for a null or malformed advert; getServiceUuids is null when it names none. */
    public static ScanRecord parseFromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        List<ParcelUuid> uuids = new ArrayList<>();
        Map<ParcelUuid, byte[]> data = new HashMap<>();
        int i = 0;
        while (i < bytes.length) {
            int length = bytes[i] & 0xFF;
            if (length == 0) {
                break;
            }
            if (i + length >= bytes.length) {
                return null;
            }
            int type = bytes[i + 1] & 0xFF;
            int start = i + 2;
            int end = i + 1 + length;
            switch (type) {
                case 0x02: case 0x03:
                    for (int j = start; j + 2 <= end; j += 2) uuids.add(uuid(bytes, j, 2));
                    break;
                case 0x04: case 0x05:
                    for (int j = start; j + 4 <= end; j += 4) uuids.add(uuid(bytes, j, 4));
                    break;
                case 0x06: case 0x07:
                    for (int j = start; j + 16 <= end; j += 16) uuids.add(uuid(bytes, j, 16));
                    break;
                case 0x16: case 0x20: case 0x21: {
                    int size = type == 0x16 ? 2 : type == 0x20 ? 4 : 16;
                    if (start + size <= end) {
                        byte[] value = new byte[end - start - size];
                        System.arraycopy(bytes, start + size, value, 0, value.length);
                        data.put(uuid(bytes, start, size), value);
                    }
                    break;
                }
                default:
                    break;
            }
            i = end;
        }
        return new ScanRecord(uuids.isEmpty() ? null : uuids, data);
    }

    /** A little-endian 16-, 32- or 128-bit UUID from the advert. */
    private static ParcelUuid uuid(byte[] b, int offset, int size) {
        if (size == 16) {
            long lsb = 0, msb = 0;
            for (int k = 7; k >= 0; k--) lsb = lsb << 8 | (b[offset + k] & 0xFF);
            for (int k = 15; k >= 8; k--) msb = msb << 8 | (b[offset + k] & 0xFF);
            return new ParcelUuid(new UUID(msb, lsb));
        }
        long value = 0;
        for (int k = size - 1; k >= 0; k--) value = value << 8 | (b[offset + k] & 0xFF);
        return new ParcelUuid(new UUID(value << 32 | 0x1000L, BASE_UUID_LSB));
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public byte[] getServiceData(ParcelUuid uuid) {
        return serviceData.get(uuid);
    }
}
