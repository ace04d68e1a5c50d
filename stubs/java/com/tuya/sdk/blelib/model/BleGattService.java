// Stand-in for the Tuya BLE library (a BluetoothKit-style GATT client; not served by any registry);
// one discovered service and its characteristics.
package com.tuya.sdk.blelib.model;

import java.util.List;
import java.util.UUID;

public class BleGattService {
    private final UUID uuid;
    private final List<BleGattCharacter> characters;

    public BleGattService(UUID uuid, List<BleGattCharacter> characters) {
        this.uuid = uuid;
        this.characters = characters;
    }

    public UUID getUuid() {
        return uuid;
    }

    public List<BleGattCharacter> getCharacters() {
        return characters;
    }
}
