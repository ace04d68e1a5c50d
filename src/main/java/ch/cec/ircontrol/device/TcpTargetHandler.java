/*
 * Editor for TCP devices, where createTarget builds a new TcpDevice from the entered id and the
 * selected gateway's id.
 */
package ch.cec.ircontrol.device;

public class TcpTargetHandler extends TargetEditor {

	public TcpTargetHandler(TcpDevice target) {
		super(target);
	}

	@Override
	public Device2 createTarget() {
		Device2 deviceTarget = new TcpDevice();
		deviceTarget.setId(getIdText());
		deviceTarget.setGateway(this.getGateway().getId());
		return deviceTarget;
	}
}
