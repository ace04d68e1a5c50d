// Stand-in for the Tuya BLE library (a BluetoothKit-style GATT client; not served by any registry);
// how often and how long to try connecting and discovering services.
package com.tuya.sdk.blelib.connect.options;

public class BleConnectOptions {
    final int connectRetry;
    final int connectTimeout;
    final int serviceDiscoverRetry;
    final int serviceDiscoverTimeout;

    private BleConnectOptions(Builder builder) {
        connectRetry = builder.connectRetry;
        connectTimeout = builder.connectTimeout;
        serviceDiscoverRetry = builder.serviceDiscoverRetry;
        serviceDiscoverTimeout = builder.serviceDiscoverTimeout;
    }

    public int getConnectRetry() {
        return connectRetry;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public static class Builder {
        private int connectRetry;
        private int connectTimeout = 30000;
        private int serviceDiscoverRetry;
        private int serviceDiscoverTimeout = 30000;

        public Builder setConnectRetry(int retry) {
            connectRetry = retry;
            return this;
        }

        public Builder setConnectTimeout(int timeoutMs) {
            connectTimeout = timeoutMs;
            return this;
        }

        public Builder setServiceDiscoverRetry(int retry) {
            serviceDiscoverRetry = retry;
            return this;
        }

        public Builder setServiceDiscoverTimeout(int timeoutMs) {
            serviceDiscoverTimeout = timeoutMs;
            return this;
        }

        public BleConnectOptions build() {
            return new BleConnectOptions(this);
        }
    }
}
