/*
 * Tuya gateway device of type "SmartLifeDevice", shown as "IR Device" and edited with
 * EachenDeviceBuilder.
 */
package ch.cec.ircontrol.tuya;

import org.w3c.dom.Node;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;

public class SmartLifeIrDevice extends TuyaGatewayBase
{
	
	public SmartLifeIrDevice()
	{
	}
	
	public SmartLifeIrDevice(Node source)
	{
		super(source);
	}

	@Override
	public Device2 clone()
	{
		// A fresh instance receives this device's state through copyTo.
		SmartLifeIrDevice r=new SmartLifeIrDevice();
		copyTo(r);
		return r;
	}

	@Override
	public TargetEditor createEditor()
	{
		return new EachenDeviceBuilder(this);
	}

	@Override
	public String getType()
	{
		return "SmartLifeDevice";
	}

	@Override
	public String getTypeName()
	{
		return "IR Device";
	}
}
