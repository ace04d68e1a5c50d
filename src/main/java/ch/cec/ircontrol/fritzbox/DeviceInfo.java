/*
 * Parses one device element of a device list. It reads the identifier, function mask, product
 * name, firmware version and name, then creates one function object for each known bit found in
 * the mask, from the matching child element. findFunction lets callers test for a capability by
 * bit.
 */
package ch.cec.ircontrol.fritzbox;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Node;

import ch.cec.ircontrol.util.XmlUtils;

public class DeviceInfo {
	

	
	/**
	 * Base for the parsed functions; findFunction matches only on the stored bit.
	 */
	public class DeviceFunction{
		private int bitmask;
		
		public DeviceFunction(Node node, int bitmask){
			this.bitmask = bitmask;
		}
	}
	
	public class TemperatureFunction extends DeviceFunction{
		public TemperatureFunction(Node node, int bitmask){
			super(node, bitmask);
			int celsius = XmlUtils.getIntChild(node, "celsius", 0);
			int offset = XmlUtils.getIntChild(node, "offset", 0);
		}
	}
	
	public class SwitchFunction extends DeviceFunction{
		public SwitchFunction(Node node, int bitmask){
			super(node, bitmask);
			boolean state = XmlUtils.getChildText(node, "state").equals("1");
			String mode = XmlUtils.getChildText(node, "mode");
			
		}
	}
	
	public class ThermostatFunction extends DeviceFunction{
		public ThermostatFunction(Node node, int bitmask){
			super(node, bitmask);
			int tist = XmlUtils.getIntChild(node, "tist", 0);
			int tsoll = XmlUtils.getIntChild(node, "tsoll", 0);
			int absenk = XmlUtils.getIntChild(node, "absenk", 0);
			int komfort = XmlUtils.getIntChild(node, "komfort", 0);
			int errorcode = XmlUtils.getIntChild(node, "errorcode", 0);
			boolean lowBatt = "1".equals(XmlUtils.getChildText(node, "batterylow"));
			boolean windowOpen = "1".equals(XmlUtils.getChildText(node, "windowopenactiv"));
			if (XmlUtils.findChild(node, "nextchange") != null){
				Date nextChange = new Date(XmlUtils.getLong(node, "nextchange", (long)0));
				int tchange = XmlUtils.getIntChild(node, "tchange", 0);
			}
			
		}
	}
	
	public class PowerMeterFunction extends DeviceFunction{
		public PowerMeterFunction(Node node, int bitmask){
			super(node, bitmask);
			int power = XmlUtils.getIntChild(node, "power", 0);
			int energy = XmlUtils.getIntChild(node, "energy", 0);
			int voltage = XmlUtils.getIntChild(node, "voltage", 0);
			
		}
	}
	
	
	
	private String identifier;
	private int functionBitmask;
	private String firmwareVersion;
	private String productName;
	private ArrayList<DeviceFunction> functions;
	private String name;
	
	
	
	public DeviceInfo(Node node){
		functions = new ArrayList<DeviceInfo.DeviceFunction>();
		identifier = XmlUtils.getAttribute(node, "identifier");
		XmlUtils.getIntAttribute(node, "id", 0);
		functionBitmask = XmlUtils.getIntAttribute(node, "functionbitmask", 0);
		productName = XmlUtils.getAttribute(node, "productname");
		firmwareVersion = XmlUtils.getAttribute(node, "fwversion");
		boolean present = XmlUtils.getChildText(node, "present").equals("1");
		name = XmlUtils.getChildText(node, "name");
		// Functions are added in the order 256, 512, 64, 128. For example, functionbitmask 896
		// (512+256+128) yields temperature, switch and powermeter entries in that order, and no
		// thermostat.
		if ((functionBitmask & 256) != 0){
			functions.add(new TemperatureFunction(XmlUtils.findChild(node, "temperature"), 256));
		}
		if ((functionBitmask & 512) != 0){
			functions.add(new SwitchFunction(XmlUtils.findChild(node, "switch"), 512));
		}
		if ((functionBitmask & 64) != 0){
			functions.add(new ThermostatFunction(XmlUtils.findChild(node, "hkr"), 64));
		}
		if ((functionBitmask & 128) != 0){
			functions.add(new PowerMeterFunction(XmlUtils.findChild(node, "powermeter"), 128));
		}
		
	}
	
	/**
	 * Returns the first function whose bit overlaps the mask, or null. For example, mask 384
	 * (256+128) on the device above returns the temperature function, because it comes first in
	 * the list.
	 */
	public DeviceFunction findFunction(int bitmask){
		for (DeviceFunction f : functions){
			if ((f.bitmask & bitmask) != 0){
				return f;
			}
		}
		return null;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public String getIdentifier() {
		return identifier;
	}
	
	public String getName(){
		return name;
	}
	
	
	
	public String getProductName() {
		return productName;
	}

}
