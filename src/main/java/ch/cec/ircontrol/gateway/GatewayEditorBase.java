/*
 * Gateway editor for a BaseGateway, adding nothing to GatewayEditor.
 */
package ch.cec.ircontrol.gateway;

public class GatewayEditorBase extends GatewayEditor {

	public GatewayEditorBase(BaseGateway gateway) {
		super(gateway);
	}
	
}
