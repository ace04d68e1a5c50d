/*
 * Editor factory for BroadlinkRcTarget; createTarget builds a new target from the edited id and
 * the chosen gateway's id, then resets it.
 */
package ch.cec.ircontrol.broadlink;

import ch.cec.ircontrol.device.DeviceDescriptorFactory;

public class BroadlinkRcTargetCopy extends DeviceDescriptorFactory {

	public BroadlinkRcTargetCopy(BroadlinkRcTarget d) {
		super(d);
	}

	@Override
	public BroadlinkRcTarget createTarget() {

		BroadlinkRcTarget d=new BroadlinkRcTarget();
		d.setId(getIdText());
		d.setGateway(getGateway().getId());
		d.reset();

		return d;
	}
}
