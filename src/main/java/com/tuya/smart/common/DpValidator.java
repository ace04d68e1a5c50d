// Missing from the first commit; written from its callers (DpRequestBuilder, DpsCache,
// VirtualBleDeviceHelper; isValid there points at checkDpValue): checks data-point values against
// the device's schemas. A raw dp takes hex text; an obj dp by its schema type takes a Boolean
// (bool), an Integer within the property's min and max (value), a value of the property's range
// (enum) or a String no longer than the property's maxlen (string).
package com.tuya.smart.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.device.enums.DataTypeEnum;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.Map;

public final class DpValidator {
    private DpValidator() {
    }

    /** True when the device is known and every dp has a schema and a valid value. */
    public static boolean checkDps(String devId, Map<String, Object> dps) {
        // An unknown device fails every check, even with an empty dps map, which passes for a
        // known device.
        DeviceBean device = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (device == null) {
            return false;
        }
        for (Map.Entry<String, Object> entry : dps.entrySet()) {
            // Keys of dps are looked up in the device's schema map, so one dp id without a schema
            // fails the whole map.
            SchemaBean schema = device.getSchemaMap().get(entry.getKey());
            if (schema == null || !checkDpValue(schema, entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkDpValue(SchemaBean schema, String dpId, Object value) {
        if (value == null) {
            return false;
        }
        if (DataTypeEnum.RAW.getType().equals(schema.getType())) {
            // Needs an even count of hex digits: "0aFF" passes, "abc" fails for its odd length,
            // and a byte[] fails because it is not a String.
            return value instanceof String && ((String) value).matches("([0-9a-fA-F]{2})*");
        }
        // Any type besides raw and obj, or an obj schema without a schema type, is rejected.
        if (!DataTypeEnum.OBJ.getType().equals(schema.getType()) || schema.getSchemaType() == null) {
            return false;
        }
        // A missing property is read as an empty object, so value and string get no bounds and
        // enum gets no range, so enum always fails.
        JSONObject property = schema.getProperty() == null ? new JSONObject() : JSON.parseObject(schema.getProperty());
        switch (schema.getSchemaType()) {
            case "bool":
                return value instanceof Boolean;
            case "value":
                // Only Integer counts: a Long 5L or a Double 5.0 fails even within the bounds.
                if (!(value instanceof Integer)) {
                    return false;
                }
                int number = (Integer) value;
                // Bounds are inclusive and each is optional: with min 0 and max 100, 100 passes
                // and 101 fails.
                return (!property.containsKey("min") || number >= property.getIntValue("min"))
                        && (!property.containsKey("max") || number <= property.getIntValue("max"));
            case "enum":
                // contains uses equals, so the value must match a range entry's type as well as
                // its content.
                return property.getJSONArray("range") != null && property.getJSONArray("range").contains(value);
            case "string":
                return value instanceof String
                        && (!property.containsKey("maxlen") || ((String) value).length() <= property.getIntValue("maxlen"));
            default:
                return false;
        }
    }
}
