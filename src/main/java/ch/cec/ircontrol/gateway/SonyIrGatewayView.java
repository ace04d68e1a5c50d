/*
 * Edit form for a Sony IR gateway, using the generic device form unchanged.
 */
package ch.cec.ircontrol.gateway;

public class SonyIrGatewayView extends DeviceEditForm {	

		
	public SonyIrGatewayView(SonyIrGateway d) {
		super(d);
	}

}
