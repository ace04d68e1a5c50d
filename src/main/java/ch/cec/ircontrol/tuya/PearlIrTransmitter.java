/*
 * Cloud gateway variant for this IR transmitter type. Its address is the connected device's name,
 * or "not connected" while getDevice returns null.
 */
package ch.cec.ircontrol.tuya;

import org.w3c.dom.Node;

public class PearlIrTransmitter extends TuyaCloudGateway {

    public PearlIrTransmitter() {
    }

    public PearlIrTransmitter(Node element) {
        super(element);
    }

    @Override
    public String getTypeName() {
        return "Pearl IR Transmitter";
    }

    @Override
    public String getAddress() {
        return getDevice() != null ? getDevice().getName() : "not connected";
    }

    @Override
    public String getTypeId() {
        return "PearlIRT";
    }

}
