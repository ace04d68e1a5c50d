/*
 * Gateway editor for a BluesoundDevice that fills the port field with 11000 when the form is
 * attached.
 */
package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.editor.FormBuilder;

public class BluesoundGatewayEditor extends GatewayEditor {

	public BluesoundGatewayEditor(BluesoundDevice gateway) {
		super(gateway);
	}

	@Override
	public void attach(FormBuilder form) {
		super.attach(form);
		getPortField().setText(Integer.toString(11000));
	}

	@Override
	public void reset() {
		super.reset();
	}

}
