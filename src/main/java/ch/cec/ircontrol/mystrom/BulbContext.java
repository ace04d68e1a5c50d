package ch.cec.ircontrol.mystrom;

import ch.cec.ircontrol.device.Device;
import ch.cec.ircontrol.device.TargetEditor;

/**
 * Bulb-Context
 */
public class BulbContext extends TargetEditor {

    public BulbContext(Device device) {
        super(device);
    }


    @Override
    public Device createTarget() {
        return null;
    }
}
