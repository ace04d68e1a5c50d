// Missing from the first commit; written from its callers (TrackerSession, HardwareManager,
// MeshLogReporter, GatewayRouterMultiAutoConnect): the statistics/log reporting service that
// ServiceLocator hands out when one is registered.
package com.tuya.smart.common;

import com.tuya.smart.sdk.api.ITemporaryCallBack;

import java.util.Map;

/**
 * EventStatReporter uses only the two-argument trackEvent, and only when ServiceLocator returns a
 * non-null reporter; the other methods add a traceId, extra maps, or a batch size with an
 * ITemporaryCallBack handler.
 */
public interface DataReporter {
    void trackEvent(String eventId, Map<String, Object> params);

    void trackEvent(String eventId, String traceId, Map<String, Object> params, Map<String, Object> extras);

    void trackBegin(String traceId, Map<String, Object> params, Map<String, Object> extras);

    void trackEnd(String traceId, Map<String, Object> params, Map<String, Object> extras);

    void report(String eventId, Map<String, Object> data);

    /**
     * Takes the same five arguments as uploadTemporary: event id, method name, data, batch size
     * and handler.
     */
    void report(String eventId, String methodName, Map<String, Object> data, int batchSize, ITemporaryCallBack handler);

    void uploadTemporary(String eventId, String methodName, Map<String, Object> data, int batchSize, ITemporaryCallBack handler);
}
