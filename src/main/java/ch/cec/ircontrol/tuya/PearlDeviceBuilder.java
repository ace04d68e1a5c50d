/*
 * Editor for PearlDevice targets. createTarget builds a new device from the form: it takes the
 * protocol only when a selector exists and has a selection, then adds the id text and the
 * gateway's id.
 */
package ch.cec.ircontrol.tuya;

import ch.cec.ircontrol.device.Device2;

public class PearlDeviceBuilder extends TuyaProtocolSetup {

    public PearlDeviceBuilder(TuyaGatewayBase m) {
        super(m);
    }

    @Override
    public Device2 createTarget() {
        PearlDevice result = new PearlDevice();
        if ( protocolSelector != null && protocolSelector.getSelectedItem() != null) {
            result.setProtocol(protocolSelector.getSelectedItem().toString());
        }
        result.setId(getIdText());
        result.setGateway(getGateway().getId());
        return result;
    }
}
