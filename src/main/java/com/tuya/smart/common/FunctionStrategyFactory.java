// Missing from the first commit; written from its caller (StandardDataConverter): the function
// strategy for a standard code of a device, chosen by the strategy code the device's product
// standard schema gives that standard code. The codes and their conversions are the vendor cloud's
// and appear nowhere in the repo, so none is built in: a module that knows one registers it; null
// when the product has no schema, the code no entry, or its strategy is not registered.
package com.tuya.smart.common;

import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.ProductBean;
import com.tuya.smart.sdk.bean.StandSchema;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FunctionStrategyFactory {
    /**
     * ConcurrentHashMap lets register run from any thread, and it rejects a null code or strategy
     * with a NullPointerException.
     */
    private static final Map<String, FunctionStrategy> STRATEGIES = new ConcurrentHashMap<>();

    private FunctionStrategyFactory() {
    }

    public static void register(String strategyCode, FunctionStrategy strategy) {
        // A later registration under the same strategy code replaces the earlier one.
        STRATEGIES.put(strategyCode, strategy);
    }

    public static FunctionStrategy getStrategy(String standardCode, String devId) {
        // getDeviceRespBean fills ProductCache for the device's product before the next line reads
        // it; a null anywhere along the chain yields null.
        DeviceRespBean device = DeviceRespCache.getInstance().getDeviceRespBean(devId);
        ProductBean product = device == null ? null : ProductCache.getInstance().getProductBean(device.getProductId());
        StandSchema schema = product == null ? null : product.getsSchema();
        List<StandSchema.FunctionSchemaListBean> functions = schema == null ? null : schema.getFunctionSchemaList();
        if (functions == null) {
            return null;
        }
        for (StandSchema.FunctionSchemaListBean function : functions) {
            // The first function whose standard code matches and has a strategy code decides, even
            // if that code is unregistered. The null check matters because ConcurrentHashMap.get
            // throws on a null key.
            if (standardCode.equals(function.getStandardCode()) && function.getStrategyCode() != null) {
                return STRATEGIES.get(function.getStrategyCode());
            }
        }
        return null;
    }
}
