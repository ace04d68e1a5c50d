package ch.cec.ircontrol.gateway;

/**
 * 
 * Base form for editing gateways
 * 
 */
public class GatewayPanelBase extends GatewayEditor {


    /**
     * Accepts any UdpGateway so subclasses such as the IRTrans panel can pass their gateway.
     */
    public GatewayPanelBase(UdpGateway gateway) {
        super(gateway);
    }

}
