/*
 * Wraps a DataReporter looked up from ServiceLocator when the session is built, and tags its
 * event, begin and end reports with one trace id made for this instance. Each report method does
 * nothing when no reporter was found. The active and enabled flags are only stored and returned
 * here, and no report method reads them.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.common.utils.MD5Util;

import java.util.Map;

public class TrackerSession {

    private String traceId;
    private DataReporter tracker;
    private boolean active;
    private boolean enabled;

    public TrackerSession() {

        tracker = ServiceLocator.getService(DataReporter.class);

        // Passing this makes the id depend on the new object's hash, so two sessions built in the
        // same millisecond usually get different ids.
        traceId = generateId(this);
    }

    // Id built from the object's class, identity hash and the current time
    public static String generateId(Object object) {
        return MD5Util.md5AsBase64(object.getClass().getName() + "@" + Integer.toHexString(object.hashCode()) + "@" + System.currentTimeMillis());
    }

    public String getTraceId() {
        return traceId;
    }

    /**
     * Reports sent after this call use the new id, and the reporter is not told of the change.
     */
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void reportEvent(Map<String, Object> params, Map<String, Object> extras) {

        if (tracker != null) {
            // Sends a fixed event code together with the trace id, whereas reportStart and
            // reportEnd pass only the trace id.
            tracker.trackEvent("9bdc5e88ec8589fbe7fd49847ef5bc61", traceId, params, extras);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void reportStart(Map<String, Object> params, Map<String, Object> extras) {

        if (tracker != null) {
            tracker.trackBegin(traceId, params, extras);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getActive() {
        return active;
    }

    public void reportEnd(Map<String, Object> params, Map<String, Object> extras) {

        if (tracker != null) {
            tracker.trackEnd(traceId, params, extras);
        }
    }

    public boolean getEnabled() {
        return enabled;
    }
}
