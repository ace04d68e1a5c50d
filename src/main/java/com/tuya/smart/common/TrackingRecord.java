/*
 * Timestamps default to 0 and flags to false until they are set. Nothing here checks that endTime
 * follows startTime, or works out a duration from them.
 */
package com.tuya.smart.common;

import java.util.Map;

/**
 * Plain holder for one tracked span: timestamps, report flags and three maps. The maps are stored
 * and returned as passed, so callers share them.
 */
public class TrackingRecord {

    private long startTime;
    private long endTime;
    /**
     * Both flags are only stored and returned here, and no other method in this class reads or
     * sets them.
     */
    private boolean resultReported;
    private boolean timeoutReported;

    private Map<String, Object> params;
    private Map<String, Object> details;
    private Map<String, Object> extras;

    /**
     * The arguments come in the order params, details, extras, and each one is stored in its
     * matching field whatever order the assignments run in. A null map is kept as null.
     */
    public TrackingRecord(Map<String, Object> params, Map<String, Object> details, Map<String, Object> extras) {
        this.details = details;
        this.extras = extras;
        this.params = params;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Replaces the reference rather than merging, so entries put into the old map are no longer
     * returned.
     */
    public void setDetails(Map<String, Object> details) {
        this.details = details;
    }

    public void setResultReported(boolean resultReported) {
        this.resultReported = resultReported;
    }

    public boolean getResultReported() {
        return resultReported;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    public void setTimeoutReported(boolean timeoutReported) {
        this.timeoutReported = timeoutReported;
    }

    public boolean getTimeoutReported() {
        return timeoutReported;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Returns 0 until setStartTime is called, so a difference taken with getEndTime means nothing
     * before both times are set.
     */
    public long getStartTime() {
        return startTime;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
