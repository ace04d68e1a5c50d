/*
 * Action carrying a device id, a command id and an optional free-text value, stored as a "value"
 * child element. It is saved and loaded with the action's XML, copied by copyTo, and edited
 * through ActionEditor.
 */
package ch.cec.ircontrol.fritzbox;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.util.XmlUtils;

public class CommandRequest extends IrAction{
	
	private String value;	
	
	public CommandRequest(){
		super();
	}
	
	public CommandRequest(String device, String command){
		super(device, command);
	}


	public CommandRequest(Node node) {
		super(node);
		// value is read only when the "value" child is parsable as a string; otherwise it stays
		// null.
		if (XmlUtils.isParsableAs(node, "value", String.class)){
			value = XmlUtils.getChildText(node, "value");
		}
	}


	@Override
	public ch.cec.ircontrol.action.ActionEditor createEditor() {
		return new ActionEditor(this);
	}
	
	public void copyTo(Action action){
		super.copyTo(action);
		// Only CommandRequest targets receive value; other action types get just the base fields.
		if (action instanceof CommandRequest){
			CommandRequest a = (CommandRequest)action;
			a.value = value;
		}
	}
	
	public String contentXml(String ind){
		String s = super.contentXml(ind);
		// A null or empty value writes no element.
		if (value != null && value.length() > 0){
			// escape markup characters so the stored XML stays well-formed
			s += "<value>" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</value>\r\n";
		}
		return s;
	}
	
	public CommandRequest clone(){
		CommandRequest action = new CommandRequest();
		copyTo(action);
		return action;
	}


	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getTypeName() {
		return "Fritz";
	}
	
	public String getDisplayName(){
		return "FRITZ!Action";
	}


	public String getValue() {
		return value;
	}


	

}
