// Stand-in for the Tuya BLE scan library's ScanRequest (not served by any registry): one client of the
// shared scan: how long it lasts, its filter and where results go.
package com.tuya.sdk.blescan;

public class ScanRequest {
    private FilterTypeEnum type;
    private long duration;
    private LeScanResponse response;
    private ScanFilter scanFilter;

    private ScanRequest(Builder builder) {
        type = builder.type;
        duration = builder.duration;
        response = builder.response;
        scanFilter = builder.scanFilter;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public LeScanResponse getResponse() {
        return response;
    }

    public ScanFilter getScanFilter() {
        return scanFilter;
    }

    public static class Builder {
        private FilterTypeEnum type = FilterTypeEnum.ADD;
        private long duration;
        private LeScanResponse response;
        private ScanFilter scanFilter;

        public Builder setType(FilterTypeEnum type) {
            this.type = type;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setResponse(LeScanResponse response) {
            this.response = response;
            return this;
        }

        public Builder setScanFilter(ScanFilter scanFilter) {
            this.scanFilter = scanFilter;
            return this;
        }

        public ScanRequest build() {
            return new ScanRequest(this);
        }
    }
}
