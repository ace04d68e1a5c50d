/*
 * Cloud gateway shown as a Smart Life IR transmitter with type id "SmartLife".
 */
package ch.cec.ircontrol.tuya;

import org.w3c.dom.Node;

public class SmartLifeIrTransmitter extends TuyaCloudGateway
{
	public SmartLifeIrTransmitter()
	{
	}
	
	public SmartLifeIrTransmitter(Node source)
	{
		super(source);
	}

	@Override
	public String getTypeName()
	{
		return "Smart Life IR Transmitter";
	}

	@Override
	public String getAddress()
	{
		// The address is the attached device's name, or "not connected" while no device is
		// attached.
		if (getDevice()!=null)
			return getDevice().getName();
		else
			return "not connected";
	}

	@Override
	public String getTypeId()
	{
		return "SmartLife";
	}

}
