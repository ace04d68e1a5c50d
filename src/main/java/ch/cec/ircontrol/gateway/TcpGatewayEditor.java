/*
 * Editor for a TcpGateway whose commit only delegates to GatewayEditor.
 */
package ch.cec.ircontrol.gateway;

public class TcpGatewayEditor extends GatewayEditor {

	public TcpGatewayEditor(TcpGateway gateway) {
		super(gateway);
	}

	@Override
	public void commit() {
		super.commit();
	}
}
