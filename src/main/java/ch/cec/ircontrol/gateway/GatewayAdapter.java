/*
 * Gateway editor form that drops focus styling from the port field and is valid when the address
 * check passes.
 */
package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.editor.FormBuilder;

public class GatewayAdapter extends GatewayEditor {

	public GatewayAdapter(GatewayDevice device) {
		super(device);
	}

	@Override
	public void attach(FormBuilder builder) {
		super.attach(builder);
		builder.setFocusStyle(getPortField(), false);
	}

	@Override
	public boolean isValid() {
		return super.validateAddresses();
	}
	

}
