/*
 * Display labels for the kinds of iTach connector; toString returns the label rather than the
 * constant name, so UI lists show readable text.
 */
package ch.cec.ircontrol.itach;

public enum ConnectorType {
	IR("IR"),
	IR_BLASTER("IR Blaster"),
	IRTRIPORT("IR Triport"),
	IRTRIPORT_BLASTER("IR Triport Blaster"),
	SERIAL("Serial"),
	RELAYSENSOR("Relay Sensor"),
	RELAY("Relay"),
	SENSOR("Sensor"),
	SENSOR_NOTIFY("Sensor Notify");

	private String label;

	ConnectorType(String label)
	{
		this.label=label;
	}

	@Override
	public String toString() {
		return this.label;
	}


}
