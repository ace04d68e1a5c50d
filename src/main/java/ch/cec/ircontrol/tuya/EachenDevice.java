/*
 * An IR device target that hangs off a Tuya gateway. Its editor is an EachenDeviceBuilder. clone
 * makes a fresh EachenDevice and lets copyTo carry the state over, so the copy keeps this subclass
 * type.
 */
package ch.cec.ircontrol.tuya;

import org.w3c.dom.Node;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;

public class EachenDevice extends TuyaGatewayBase {

    public EachenDevice() {
    }

    public EachenDevice(Node element) {
        super(element);
    }

    @Override
    public TargetEditor createEditor() {
        return new EachenDeviceBuilder(this);
    }

    @Override
    public Device2 clone() {
        EachenDevice clone = new EachenDevice();
        copyTo(clone);
        return clone;
    }

    @Override
    public String getTypeName() {
        return "IR Device";
    }

    @Override
    public String getType() {
        return "EachenDevice";
    }

}
