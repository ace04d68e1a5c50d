/*
 * Converts between device data points (dps, keyed by dp id) and standard instruction codes, using
 * the device and product caches. In the upward direction, convertToStandard parses a dps JSON
 * string and maps each dp id to its dp code through the device's schema map. It then runs the
 * status strategy that the product's standard schema configures for that code. In the downward
 * direction, convertToDpCodes runs one function strategy per standard code, passing the strategy
 * value configured for it. mapDpCodesToIds then turns the resulting dp codes into dp ids, and
 * toJsonString serializes them. A device or product missing from the caches gives an empty result
 * upward and skips the compatibility check downward.
 */
package com.tuya.smart.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.device.standard.exception.ErrorCode;
import com.tuya.sdk.device.standard.exception.StandardProductControlException;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.ProductBean;
import com.tuya.smart.sdk.bean.StandSchema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Standard Instruction Conversion Tool
 * 1.convert device dps to standard instructions
 * 2.convert standard instructions to device dps
 */
public class StandardDataConverter {


    /**
     * Returns the product's standard schema for the device, or null if unknown.
     */
    private static StandSchema getStandSchema(String devId) {
        // Null at either lookup means the schema is unknown; callers treat that as no
        // compatibility restriction.
        DeviceRespBean deviceRespBean = DeviceRespCache.getInstance().getDeviceRespBean(devId);
        if (deviceRespBean == null) {
            return null;
        }

        String productId = deviceRespBean.getProductId();
        ProductBean productBean = ProductCache.getInstance().getProductBean(productId);
        if (productBean == null) {
            return null;
        }

        return productBean.getsSchema();
    }

    /**
     * Converting standard instructions to a dps JSON string
     */
    public static String toJsonString(Map<String, Object> standardMap, String devId) {

        //Prevent non-standardized data from going down
        StandSchema standSchema = getStandSchema(devId);
        // A known but incompatible product fails here with an exception, while an unknown schema
        // falls through to conversion.
        if (standSchema != null && (!standSchema.isProductCompatibled())) {
            throw new StandardProductControlException(ErrorCode.ERROR_CODE_PRODUCT_NOT_COMPATIBLE);
        }

        Map<String, Object> jsonMap = convertToDpCodes(standardMap, devId);
        // A null map from the conversion becomes an empty string. convertToDpCodes can also throw
        // ERROR_CODE_DPCODE_NO_MATCH_STRATEGY when nothing converts.
        return jsonMap == null ? "" : JSON.toJSONString(jsonMap);
    }

    /**
     * Convert a dps JSON string to standard instruction codes and values
     */
    public static Map<String, Object> convertToStandard(String dps, String devId) {
        Map<String, Object> standardInfos = new HashMap<>();

        // Keys are the dp ids exactly as written in the JSON, so the string "{"1":true}" yields
        // the key "1".
        HashMap<String, Object> mapDps = JSON.parseObject(dps, new TypeReference<HashMap<String, Object>>() {
        });

        // Each schema entry gives a dp's id and code; this map is how a reported dp id is
        // translated into its dp code.
        Map<String, SchemaBean> dpCodeSchemaMap = DeviceRespCache.getInstance().getDpCodeSchemaMap(devId);

        DeviceRespBean deviceRespBean = DeviceRespCache.getInstance().getDeviceRespBean(devId);
        if (deviceRespBean == null) {
            return standardInfos;
        }
        String productId = deviceRespBean.getProductId();
        // A missing ProductBean or schema yields an empty result.
        ProductBean productBean = ProductCache.getInstance().getProductBean(productId);
        if (productBean == null || productBean.getsSchema() == null) {
            return standardInfos;
        }
        List<StandSchema.StatusSchemaListBean> statusSchemaListBeanList =
                productBean.getsSchema().getStatusSchemaList();

        // Example: for dps {"1":true}, a schema entry with id "1" and code "switch_led" matches.
        // Every status entry whose dpCode is "switch_led" then runs its strategy. All produced
        // pairs merge into standardInfos, so a later result overwrites an earlier one with the
        // same standard code.
        for (Map.Entry<String, SchemaBean> entry : dpCodeSchemaMap.entrySet()) {
            if ((entry.getValue() != null) && mapDps.containsKey(entry.getValue().getId())) {

                String dpCode = entry.getValue().getCode();
                Object dpValue = mapDps.get(entry.getValue().getId());
                if (statusSchemaListBeanList != null && statusSchemaListBeanList.size() > 0) {

                    // Counts the status entries visited, so the last pass can log when nothing has
                    // converted yet. standardInfos spans all dps, so the log fires only if no
                    // earlier dp converted either.
                    int size = 0;
                    for (StandSchema.StatusSchemaListBean statusSchemaListBean : statusSchemaListBeanList) {

                        String func = statusSchemaListBean.getDpCode();
                        String strategy = statusSchemaListBean.getStrategyCode();
                        String strategyValue = statusSchemaListBean.getStrategyValue();

                        // Several status entries may share one dp code, and each match is
                        // converted separately.
                        if (func.equals(dpCode)) {
                            IStatusStrategy statusStrategy = StatusStrategyFactory.getStrategy(strategy);
                            Map<String, Object> result = statusStrategy
                                    .convert(func, dpValue, strategyValue);
                            // Null or empty strategy results are logged and dropped, with no error
                            // raised to the caller.
                            if ((result != null) && (result.size() > 0)) {
                                standardInfos.putAll(result);
                            } else {
                                L.e("standard", "statusStrategy.convert result is Empty");
                            }
                        }

                        size++;
                        if (size == statusSchemaListBeanList.size()) {
                            if (standardInfos.size() == 0) {
                                L.e("standard", "dpCode : " + dpCode + " do not match StandardCode");
                            }
                        }
                    }
                } else {
                    L.e("standard", "statusSchemaListBeanList is Empty");
                }
            }
        }

        return standardInfos;
    }


    /**
     * Convert standard instruction code and value to dpId and value
     *
     * @return resultDps
     */
    public static Map<String, Object> convertToDpCodes(Map<String, Object> standardInfos, String devId) {

        Map<String, Object> jsonMap = new HashMap<>();

        StandSchema standSchema = getStandSchema(devId);


        //Decide whether to continue according to compatibility state
        if (standSchema != null && (!standSchema.isProductCompatibled())) {
            L.e("standard", "The product is not yet compatible ");
            return null;
        }

        for (Map.Entry<String, Object> entry : standardInfos.entrySet()) {

            String standardCode = entry.getKey();
            // The strategy is chosen from both the standard code and the device.
            FunctionStrategy functionStrategy = FunctionStrategyFactory.getStrategy(standardCode, devId);
            //Look up the strategy value configured for this standard code
            String strategyValue = "";
            if (standSchema != null) {
                List<StandSchema.FunctionSchemaListBean> functionSchemaListBeans = standSchema.getFunctionSchemaList();
                if (functionSchemaListBeans != null && functionSchemaListBeans.size() > 0) {
                    for (StandSchema.FunctionSchemaListBean functionSchemaListBean : functionSchemaListBeans) {
                        if (functionSchemaListBean.getStandardCode().equals(standardCode)) {
                            strategyValue = functionSchemaListBean.getStrategyValue();
                        }
                    }
                } else {
                    if (!standSchema.isProductCompatibled()) {
                        L.e("standard", "functionSchemaListBeans is empty!");
                    }
                }
            }

            // Codes with no strategy are skipped silently.
            if (functionStrategy == null) {
                continue;
            }
            Map<String, Object> result = functionStrategy.convert(standardCode, entry.getValue(), strategyValue);
            // A null conversion stops the loop. Pairs converted so far are kept, and the remaining
            // entries, in HashMap order, are dropped.
            if (result == null) {
                break;
            } else {
                jsonMap.putAll(result);
            }
        }
        // An empty input map, no usable strategies, or a null first conversion all end here as an
        // exception.
        if (jsonMap.size() == 0) {
            throw new StandardProductControlException(ErrorCode.ERROR_CODE_DPCODE_NO_MATCH_STRATEGY);
        }

        // Keys of jsonMap are dp codes at this point, and the mapping swaps them for dp ids.
        Map<String, Object> mapResult = mapDpCodesToIds(jsonMap, devId);
        if (mapResult == null) {
            L.e("standard", "Non-standard product dpcode conversion to dpid operation failed");
        }

        return mapResult;
    }

    /**
     * Map dpCodes to dpIds.
     */
    private static Map<String, Object> mapDpCodesToIds(Map<String, Object> jsonMap, String devId) {
        Map<String, Object> map = new HashMap<>();

        // Each dp code's value goes under the id of every schema entry with that code; codes with
        // no entry are dropped. Example: {"switch_led":true} with a schema entry of id "20" and
        // code "switch_led" gives {"20":true}.
        for (Map.Entry<String, Object> e : jsonMap.entrySet()) {
            String key = e.getKey();

            Map<String, SchemaBean> dpCodeSchemaMap = DeviceRespCache.getInstance().getDpCodeSchemaMap(devId);

            for (Map.Entry<String, SchemaBean> entry : dpCodeSchemaMap.entrySet()) {
                if (entry.getValue().getCode().equals(key)) {
                    map.put(entry.getValue().getId(), e.getValue());
                }
            }
        }
        return map;
    }

    /**
     * Dps map converted to standard instruction codes and values
     */
    public static Map<String, Object> convertMapToStandard(Map<String, Object> standardInfos, String devId) {

        // Round-trips through JSON so the map follows the same path as a reported dps string; its
        // keys must therefore be dp ids, not standard codes.
        String dps = JSON.toJSONString(standardInfos);
        return convertToStandard(dps, devId);
    }


}
