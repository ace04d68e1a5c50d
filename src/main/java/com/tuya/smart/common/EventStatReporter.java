// Missing from the first commit; written from its caller (SigBatchActivatorBase): reports a
// statistics event through the DataReporter service, when one is registered.
package com.tuya.smart.common;

import java.util.Map;

final class EventStatReporter {
    private EventStatReporter() {
    }

    /**
     * Looks the reporter up on every call, so one registered later is used from then on; with
     * none, the event is dropped without error.
     */
    static void reportEvent(String eventId, Map<String, Object> params) {
        DataReporter reporter = ServiceLocator.getService(DataReporter.class);
        if (reporter != null) {
            reporter.trackEvent(eventId, params);
        }
    }
}
