// Stand-in for the Tuya BLE library (a BluetoothKit-style GATT client; not served by any registry);
// the services a connected device offers.
package com.tuya.sdk.blelib.model;

import java.util.List;
import java.util.UUID;

public class BleGattProfile {
    private final List<BleGattService> services;

    public BleGattProfile(List<BleGattService> services) {
        this.services = services;
    }

    public List<BleGattService> getServices() {
        return services;
    }

    /** The offered service with that UUID, or null. */
    public BleGattService getService(UUID uuid) {
        for (BleGattService service : services) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }
}
