/*
 * Editor whose createTarget builds a new UdpDevice carrying only the id entered in the editor.
 */
package ch.cec.ircontrol.device;

public class DeviceDescriptorFactory extends TargetEditor {

    public DeviceDescriptorFactory(Device2 old) {
        super(old);
    }

    @Override
    public UdpDevice createTarget() {
        UdpDevice device = new UdpDevice();
        device.setId(getIdText());
        return device;
    }
}
