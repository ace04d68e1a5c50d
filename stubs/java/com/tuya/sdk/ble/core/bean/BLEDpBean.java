// Stand-in for the Tuya BLE SDK's BLEDpBean (not served by any registry): one data point as a BLE
// device reports it: dp id, type code (0 raw, 1 bool, 2 value, 3 string, 4 enum, as DpRequestBuilder
// sends them) and raw value bytes.
package com.tuya.sdk.ble.core.bean;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.android.device.bean.SchemaBean;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class BLEDpBean {
    private final int id;
    private final int type;
    private final byte[] data;

    public BLEDpBean(int id, int type, byte[] data) {
        this.id = id;
        this.type = type;
        this.data = data == null ? new byte[0] : data;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    /** The raw value bytes as the device sent them. */
    public byte[] getData() {
        return data;
    }

    /** An enum value: the schema's range entry at the reported index, or null without a schema or out of range. */
    public Object getDpValueEnum(SchemaBean schema) {
        if (schema == null || data.length == 0) {
            return null;
        }
        EnumSchemaExBean property = JSON.parseObject(schema.getProperty(), EnumSchemaExBean.class);
        List<String> range = property == null ? null : property.getRange();
        int index = data[data.length - 1] & 0xFF;
        return range != null && index < range.size() ? range.get(index) : null;
    }

    /** Any other value: raw as hex text, bool, value (big-endian) or string. */
    public Object getDpValueExceptEnum() {
        switch (type) {
            case 1:
                return data.length > 0 && data[0] != 0;
            case 2: {
                int value = 0;
                for (byte b : data) {
                    value = (value << 8) | (b & 0xFF);
                }
                return value;
            }
            case 3:
                return new String(data, StandardCharsets.UTF_8);
            default: {
                StringBuilder sb = new StringBuilder();
                for (byte b : data) {
                    sb.append(String.format("%02x", b & 0xFF));
                }
                return sb.toString();
            }
        }
    }
}
