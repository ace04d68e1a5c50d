/*
 * Describes a radio-remote target that belongs to a Broadlink gateway. Commands parsed from XML
 * and commands created fresh are both RcCommand objects, and its editor is a
 * BroadlinkRcTargetCopy. It always reports itself online, not sendable and not gateway-linked.
 */
package ch.cec.ircontrol.broadlink;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.device.UdpDevice;

import org.w3c.dom.Node;

public class BroadlinkRcTarget extends UdpDevice {

	@Override
	public boolean isGatewayLinked() {
		return false;
	}

	public BroadlinkRcTarget() {
		super();
	}

	public BroadlinkRcTarget(Node nd) {
		super(nd);
	}

	@Override
	public Command parseCommand(Node data) {
		return new RcCommand(this,data);
	}


	@Override
	public TargetEditor createEditor() {
		return new BroadlinkRcTargetCopy(this);
	}

	@Override
	public void copyTo(Device2 pc) {
		super.copyTo(pc);
	}

	@Override
	public BroadlinkRcTarget clone() {
		// clone starts from the no-argument constructor and gets its state only from copyTo. Here
		// copyTo adds nothing beyond the superclass copy.
		BroadlinkRcTarget c=new BroadlinkRcTarget();
		copyTo(c);
		return c;
	}


	@Override
	public String getTypeName() {
		return "Broadlink RC Target";
	}

	@Override
	public String identityToXml(String TagName) {
		return super.identityToXml(TagName);
	}

	@Override
	public boolean isOnline() {
		return true;
	}

	@Override
	public Command createCommand() {
		return new RcCommand(this);
	}

	@Override
	public String getDisplayType() {
		return "RC Target";
	}

	@Override
	public String getType() {
		return "BroadlinkRC";
	}

	@Override
	public boolean isSendable() {
		return false;
	}

	@Override
	public synchronized void reset() {
		super.reset();
	}


}
