// Stand-in for the Tuya BLE SDK's BleConnectBuilder (not served by any registry): one connect request
// (device id, priority level, whether to connect directly to the cached address).
package com.tuya.smart.android.ble.builder;

public class BleConnectBuilder {
    public enum Level {
        NORMAL,
        FORCE
    }

    private String devId;
    private Level level = Level.NORMAL;
    private boolean directConnect;

    public BleConnectBuilder setDevId(String devId) {
        this.devId = devId;
        return this;
    }

    public BleConnectBuilder setLevel(Level level) {
        this.level = level;
        return this;
    }

    public BleConnectBuilder setDirectConnect(boolean directConnect) {
        this.directConnect = directConnect;
        return this;
    }

    public String getDevId() {
        return devId;
    }

    public Level getLevel() {
        return level;
    }

    public boolean isDirectConnect() {
        return directConnect;
    }
}
