package ch.cec.ircontrol.gateway;

import org.w3c.dom.Node;

import ch.cec.ircontrol.editor.EditItem;

/**
 * A CommonNetworkDevice that reports the "TCP" type and is edited with TcpGatewayEditor.
 */
public class TcpGateway extends CommonNetworkDevice {

	public TcpGateway() {
		super();
	}

	public TcpGateway(Node node) {
		super(node);
	}
	
	@Override
	public String getTypeId() {
		return "TCP";
	}

	public String getTypeName() {
		return "TCP Gateway";
	}
	
	public EditItem getEditItem() {
		return new TcpGatewayEditor(this);
	}	
}
