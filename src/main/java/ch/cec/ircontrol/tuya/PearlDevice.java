/*
 * An IR device target that hangs off a Tuya gateway. Its editor is a PearlDeviceBuilder. clone
 * makes a fresh PearlDevice and lets copyTo carry the state over, so the copy keeps this subclass
 * type.
 */
package ch.cec.ircontrol.tuya;

import org.w3c.dom.Node;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;

public class PearlDevice extends TuyaGatewayBase {

    public PearlDevice() {
    }

    public PearlDevice(Node element) {
        super(element);
    }

    @Override
    public TargetEditor createEditor() {
        return new PearlDeviceBuilder(this);
    }

    @Override
    public Device2 clone() {
        PearlDevice clone = new PearlDevice();
        copyTo(clone);
        return clone;
    }

    @Override
    public String getTypeName() {
        return "IR Device";
    }

    @Override
    public String getType() {
        return "PearlDevice";
    }

}
