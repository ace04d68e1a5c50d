/*
 * Holds a Chromecast action: the inherited device and command plus an optional text value, read
 * from and written to an XML config node. Parsing takes the value child when present and strips a
 * leading "CC-" from the device id. copyTo, clone and contentXml carry the value along, and
 * createEditor hands the action to a ChromecastCommandView for editing.
 */
package ch.cec.ircontrol.chromecast;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class ChromecastAction extends IrAction {
	
	/**
	 * Optional argument for the command, such as a volume level; stays null when the config has no
	 * value child.
	 */
	private String value;
	
	public ChromecastAction() {
		super();
	}
	
	public ChromecastAction(Node config) {
		super(config);
		if(XmlUtils.isParsableAs(config, "value", String.class)) {
			value = XmlUtils.getChildText(config, "value");
		}
		// remove the "CC-" prefix from the device id
		if(getDevice() != null && getDevice().startsWith("CC-")) {
			setDevice(getDevice().substring(3));
		}
	}
	

	@Override
	public ActionEditor createEditor()  {
		return new ChromecastCommandView(this);
	}
	
	@Override
	public void copyTo(Action other) {
		super.copyTo(other);
		if(other instanceof ChromecastAction) {
			((ChromecastAction)other).value = this.value;
		}
	}
	
	@Override
	public String contentXml(String baseIndent) {
		String result;
		result = super.contentXml(baseIndent);
		// A null or empty value writes no element, so after a reload the value is null again.
		if(value != null && value.length() > 0) {
			// The value is escaped so text with XML special characters survives a save and reload.
			result = result+"<value>"+XmlUtils.escapeXml(value)+"</value>"+"\r\n";
		}
		return result;
	}

	@Override
	public ChromecastAction clone() {
		ChromecastAction result = new ChromecastAction();
		copyTo(result);
		return result;
	}
	
	public void setValue(String value) {
		this.value = value;
	}


	@Override
	public String getTypeName() {
		return "ChromeCast";
	}

	@Override
	public String getDisplayName() {
		return "Chromecast Action";
	}

	
	public String getValue() {
		return value;
	}

}
