/*
 * Converts value maps between two key forms, the schema code and the schema id, using the
 * SchemaBean values of the given schema map. The JSON helpers use fastjson to parse an id-keyed
 * object into a map or to write a converted map, and both directions call the conversion methods.
 * Only keys that match a schema entry are copied; every other key is dropped.
 */
package com.tuya.smart.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.tuya.smart.android.device.bean.SchemaBean;

import java.util.HashMap;
import java.util.Map;

public class SchemaValueConverter {

    public static String toJsonString(Map<String, Object> codeKeyValues, Map<String, SchemaBean> schemaBeanList) {
        return JSON.toJSONString(convertToIdKeys(codeKeyValues, schemaBeanList));
    }

    public static Map<String, Object> fromJsonString(String jsonString, Map<String, SchemaBean> schemaBeanList) {
        HashMap<String, Object> idKeyValues = JSON.parseObject(jsonString, new TypeReference<HashMap<String, Object>>() {});
        return convertToCodeKeys(idKeyValues, schemaBeanList);

    }

    /**
     * Goes through the schemas rather than the input, so input codes with no schema are dropped.
     * For example, a schema with id "1" and code "switch" turns {"switch": true} into {"1": true}.
     */
    public static Map<String, Object> convertToIdKeys(Map<String, Object> codeKeyValues, Map<String, SchemaBean> schemaBeanList) {
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, SchemaBean> schemaItem : schemaBeanList.entrySet()) {
            SchemaBean schema = schemaItem.getValue();
            String code = schema.getCode();
            if (codeKeyValues.containsKey(code)) {
                result.put(schema.getId(), codeKeyValues.get(code));
            }
        }
        return result;
    }

    /**
     * Checks for the schema map's key but reads the value stored under schema.getId(). These only
     * match when the schema map is keyed by schema id. If they differ, the code is mapped to
     * whatever is stored under the schema id, or to null when nothing is.
     */
    public static Map<String, Object> convertToCodeKeys(Map<String, Object> idKeyValues, Map<String, SchemaBean> schemaBeanList) {
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, SchemaBean> schemaItem : schemaBeanList.entrySet()) {
            String id = schemaItem.getKey();
            SchemaBean schema = schemaItem.getValue();
            String code_id = schema.getId();
            if (idKeyValues.containsKey(id)) {
                result.put(schema.getCode(), idKeyValues.get(code_id));
            }
        }
        return result;
    }

    public static String toCodeJsonString(Map<String, Object> idKeyValues, Map<String, SchemaBean> schemaBeanList) {
        return JSON.toJSONString(convertToCodeKeys(idKeyValues,schemaBeanList));
    }
}
