/*
 * Editor context for a BulbDevice: it hands the device to TargetEditor and creates no new target,
 * returning null.
 */
package ch.cec.ircontrol.mystrom;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;

/**
 * Bulb-Context
 */
public class BulbContext extends TargetEditor {

    public BulbContext(Device2 device) {
        super(device);
    }


    @Override
    public Device2 createTarget() {
        return null;
    }
}
