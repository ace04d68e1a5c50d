/*
 * Command holding a Sony key string. The key is read from a sony.key child of an XML node and
 * appended by toXml after the base XML. It edits through SonyKeyPage and becomes an IrAction keyed
 * by the remote's id and getKey. An optional IrAction given through setSonyProtocol answers the
 * complex, repeating, timed and trigger queries, and each of them returns false while none is set.
 */
package ch.cec.ircontrol.command;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.util.XmlUtils;

public class SonyItem extends Command {

	private String sonyKey;
	private Device2 device;
	private IrAction sonyProtocol;

	public SonyItem(Device2 device) {
		super(device);
	}

	public SonyItem(Device2 device, Node node) {
		super(device, node);
		this.device = device;
		// Without a parsable sony.key child, sonyKey stays null.
		if (XmlUtils.isParsableAs(node, "sony.key", String.class)) {
			sonyKey = XmlUtils.getChildText(node, "sony.key");
		}
	}

	@Override
	public EditItem getEditItem() {
		return new SonyKeyPage(this);
	}

	@Override
	public String toXml(String indent) {
		return super.toXml(indent) + indent + "<sony.key>" + getSonyKey() + "</sony.key>\r\n";
	}

	public void setSonyProtocol(IrAction pc) {
		sonyProtocol = pc;
	}

	@Override
	public void copyTo(Command clone) {
		super.copyTo(clone);
		if (clone instanceof SonyItem) {
			((SonyItem) clone).device = device;
			((SonyItem) clone).sonyKey = sonyKey;
		}
	}

	@Override
	public Action toModel() {
		Device2 target2 = getRemote();
		return new IrAction(target2.getId(), getKey());
	}

	@Override
	public SonyItem clone() {
		// This constructor leaves device unset, and copyTo fills it from this item.
		SonyItem clone = new SonyItem(getRemote());
		copyTo(clone);
		return clone;
	}

	public void setSonyKey(String newKey) {
		sonyKey = newKey;
	}

	public String getSonyKey() {
		return sonyKey;
	}

	public boolean isComplex() {
		return sonyProtocol != null ? sonyProtocol.isComplex() : false;
	}

	public boolean isRepeating() {
		return sonyProtocol != null ? sonyProtocol.isRepeating() : false;
	}

	public boolean isTimed() {
		return sonyProtocol != null ? sonyProtocol.isTimed() : false;
	}

	public boolean consumeTrigger() {
		return sonyProtocol != null ? sonyProtocol.consumeTrigger() : false;
	}
}
