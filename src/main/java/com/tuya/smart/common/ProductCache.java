// Missing from the first commit; written from its callers (StandardDataConverter, DeviceRespCache):
// the process-wide cache of the products the cloud described, by product id.
package com.tuya.smart.common;

import com.tuya.smart.sdk.bean.ProductBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide map from product id to ProductBean, reached through the single INSTANCE; a
 * ConcurrentHashMap lets threads read and store without locking.
 */
public class ProductCache {
    private static final ProductCache INSTANCE = new ProductCache();

    private final Map<String, ProductBean> products = new ConcurrentHashMap<>();

    public static ProductCache getInstance() {
        return INSTANCE;
    }

    /**
     * A null id returns null without reaching the map, because ConcurrentHashMap.get throws on a
     * null key.
     */
    public ProductBean getProductBean(String productId) {
        return productId == null ? null : products.get(productId);
    }

    /**
     * A null id or bean is skipped rather than thrown on, and a repeated id replaces the earlier
     * bean.
     */
    void putProductBean(String productId, ProductBean productBean) {
        if (productId != null && productBean != null) {
            products.put(productId, productBean);
        }
    }
}
