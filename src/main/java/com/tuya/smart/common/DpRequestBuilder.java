/*
 * Converts a JSON string of data-point values into three parallel lists of dp ids, wire type codes
 * and byte packages. buildRequests parses the JSON, checks it with DpValidator and looks up the
 * device's schema map. It then hands each value to a per-type builder chosen from the schema.
 * Entries whose schema is missing or has an unhandled type are left out, so every index refers to
 * the same dp across all three lists.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.ble.core.bean.EnumSchemaExBean;
import com.tuya.sdk.ble.core.bean.RequestPackage;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.device.enums.DataTypeEnum;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DpRequestBuilder {
    /**
     * Holds the output of buildRequests. All three fields stay null when the JSON fails to parse,
     * fails validation or the device is not found.
     */
    public static class DpRequestResult {
        public List<Integer> dpIds;
        public List<Integer> dpTypes;
        public List<RequestPackage> packages;
    }

    /**
     * Encodes a boolean as one byte, 1 for true and 0 for false. A non-Boolean value throws
     * ClassCastException.
     */
    private static RequestPackage buildBoolPackage(Object obj) {
        RequestPackage requestPackage = new RequestPackage(1);
        requestPackage.getData()[0] = ((Boolean) obj).booleanValue() ? (byte) 1 : 0;
        return requestPackage;
    }

    /**
     * Sends an enum value as its position in the schema's range, read from the property JSON. For
     * a range of ["low","mid","high"], the value "mid" gives byte 1. A value not in the range
     * gives index -1, which is written as the byte 0xFF.
     */
    private static RequestPackage buildEnumPackage(SchemaBean schemaBean, Object obj) {
        EnumSchemaExBean enumSchemaExBean = JSON.parseObject(schemaBean.getProperty(), EnumSchemaExBean.class);
        ArrayList arrayList = new ArrayList();
        arrayList.addAll(enumSchemaExBean.getRange());
        int indexOf = arrayList.indexOf(obj);
        RequestPackage requestPackage = new RequestPackage(1);
        requestPackage.getData()[0] = (byte) indexOf;
        return requestPackage;
    }

    /**
     * Hands the string form of the value to ByteUtils.hexToBytes and wraps the bytes it returns.
     */
    private static RequestPackage buildRawPackage(Object obj) {
        return new RequestPackage(ByteUtils.hexToBytes(String.valueOf(obj)));
    }

    /**
     * Wraps whatever bytes StringUtils.getBytes produces for the value's string form.
     */
    private static RequestPackage buildStringPackage(Object obj) {
        return new RequestPackage(StringUtils.getBytes(String.valueOf(obj)));
    }

    /**
     * An i of 0 selects intToBytes, and any other i selects intToBytesLE. The value must be an
     * Integer, or the cast throws.
     */
    private static RequestPackage buildValuePackage(int i, Object obj) {
        Integer num = (Integer) obj;
        return new RequestPackage(i == 0 ? ByteUtils.intToBytes(num.intValue()) : ByteUtils.intToBytesLE(num.intValue()));
    }

    /**
     * The i argument is passed only to buildValuePackage, where it picks the byte-order helper.
     * The str argument is the device id, used for logging, validation and the device lookup. The
     * str2 argument is the dps JSON, whose insertion order is kept by the LinkedHashMap.
     */
    public static DpRequestResult buildRequests(int i, String str, String str2) {
        MeshLogReporter.logDpsReport(str, str2, true);
        DpRequestResult dpRequestResult = new DpRequestResult();
        LinkedHashMap linkedHashMap = JSON.parseObject(str2, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        if (linkedHashMap != null && DpValidator.checkDps(str, linkedHashMap)) {
            DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(str);
            // With no device bean, the result is returned with its lists still null rather than
            // empty.
            if (deviceBean == null) {
                return dpRequestResult;
            }
            Map<String, SchemaBean> schemaMap = deviceBean.getSchemaMap();
            ArrayList arrayList = new ArrayList();
            ArrayList arrayList2 = new ArrayList();
            ArrayList arrayList3 = new ArrayList();
            Iterator it = linkedHashMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String str3 = (String) entry.getKey();
                Object value = entry.getValue();
                SchemaBean schemaBean = schemaMap.get(str3);
                // Keys with no schema entry are skipped silently. Each key must be numeric, or
                // Integer.valueOf throws.
                if (schemaBean != null) {
                    // The id is added before the type is known and taken back below if no type
                    // and package were added for it.
                    arrayList.add(Integer.valueOf(str3));
                    if (TextUtils.equals(schemaBean.getType(), DataTypeEnum.OBJ.getType())) {
                        String schemaType = schemaBean.getSchemaType();
                        // Unknown schema types add no type or package, and their dp id is dropped
                        switch (schemaType) {
                            case "value":
                                arrayList2.add(2);
                                arrayList3.add(buildValuePackage(i, value));
                                break;
                            case "bool":
                                arrayList2.add(1);
                                arrayList3.add(buildBoolPackage(value));
                                break;
                            case "enum":
                                arrayList2.add(4);
                                arrayList3.add(buildEnumPackage(schemaBean, value));
                                break;
                            case "string":
                                arrayList2.add(3);
                                arrayList3.add(buildStringPackage(value));
                                break;
                            default:
                                break;
                        }
                    } else if (TextUtils.equals(schemaBean.getType(), DataTypeEnum.RAW.getType())) {
                        // Raw dps use type code 0, alongside 1 bool, 2 value, 3 string and 4 enum
                        // in the switch above.
                        arrayList2.add(0);
                        arrayList3.add(buildRawPackage(value));
                    }
                    // Each dp adds at most one type, so the id list can be longer by only this
                    // entry. Removing it keeps the lists aligned, for example when the schema type
                    // is neither obj nor raw.
                    if (arrayList.size() > arrayList2.size()) {
                        arrayList.remove(arrayList.size() - 1);
                    }
                }
            }
            // The lists are assigned only when the parse, the check and the device lookup all
            // succeed.
            dpRequestResult.dpIds = arrayList;
            dpRequestResult.dpTypes = arrayList2;
            dpRequestResult.packages = arrayList3;
        }
        return dpRequestResult;
    }
}
