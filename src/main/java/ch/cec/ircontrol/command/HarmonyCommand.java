/*
 * Represents a command for a Device2 that carries a Harmony key string, stored in XML as a
 * harmony.name child element. The XML constructor reads the key, idXml appends it after the base
 * output, and copyTo and clone carry the device, key and label over to another HarmonyCommand.
 * toModel builds an IrAction from the device id and the command key. The status queries delegate
 * to an IrAction that must first be supplied through setIrAction.
 */
package ch.cec.ircontrol.command;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class HarmonyCommand extends Command {
	private String label;
	private IrAction irAction;
	private Device2 device;
	private String harmonyKey;
	
	public HarmonyCommand(Device2 remote) {
		super(remote);
		device=remote;
	}
	
	public HarmonyCommand(Device2 remote, Node cmdNode) {
		super(remote, cmdNode);
		device=remote;
		// The key is set only when the child parses as a String; otherwise it stays null.
		if (XmlUtils.isParsableAs(cmdNode, "harmony.name", String.class)) {
			harmonyKey = XmlUtils.getChildText(cmdNode, "harmony.name");
		   } 		
	}

	@Override
	public EditItem getEditItem() {
		return new HarmonyCommandEditor(this);
	}

	@Override
	public String idXml(String prefix) {
		String out=super.idXml(prefix);
		// The key line goes after the base id XML, using the same prefix and a CRLF line end.
		return out+
		prefix+"<harmony.name>"+ getHarmonyKey()+"</harmony.name>\r\n";
	}

	public void setIrAction(IrAction item) {
		irAction=item;
	}
	@Override
	public void copyTo(Command copy) {
		super.copyTo(copy);
		// Other Command subtypes receive only the base fields; irAction is never copied.
		if (copy instanceof HarmonyCommand) {
			HarmonyCommand icc=(HarmonyCommand)copy;
			icc.device=device;
			icc.harmonyKey=harmonyKey;
			icc.label=label;
		}
	}

	@Override
	public Action toModel() {
		Device2 des=getDevice();
			// Uses the device field, not getRemote, so a command built with a null device fails
			// here.
			return new IrAction(des.getId(),this.getKey());    
	}

	@Override
	public HarmonyCommand clone() {
		// Starts from the remote, and copyTo then fills in the device, key and label.
		HarmonyCommand nb=new HarmonyCommand(getRemote());
		copyTo(nb);
		return nb;
	}


	public void setLabel(String label) {
		this.label = label;
	}
	
	 public void setHarmonyKey(String harmonyKey){
	 this.harmonyKey=harmonyKey;
}	
	
	public String getLabel() {
		return label;
	}

	public Device2 getDevice() {
		return device;
	}
	
	public String getHarmonyKey(){
		return harmonyKey;
	}

	public boolean isComplex() {
		// With no IrAction set, this and the other null-checked queries report false.
		if (irAction!=null) return irAction.isComplex();
		return false;
	}

	public boolean isRepeating() {
		// No null check here, unlike the other status queries, so this throws before setIrAction has
		// been called.
		return irAction.isRepeating();
	}

	public boolean isTimed() {
		if (irAction!=null) return irAction.isTimed();
		return false;
	}

	public boolean consumeTrigger() {
		if (irAction!=null) return irAction.consumeTrigger();
		return false;
	}



}
