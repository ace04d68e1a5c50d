/*
 * Configures sensor notification for one module:port with a sensor id and value, and judges
 * success from the reply text.
 */
package ch.cec.ircontrol.itach;

public class SensorNotifyCommand extends GcCommand {

	private int module;
	private int port;
	private int sensorId;
	private int sensorValue;
	private String response;

	public SensorNotifyCommand(final int module, final int port, final int sensorId, final int value) {
		this.module = module;
		this.port = port;
		this.sensorId = sensorId;
		this.sensorValue = value;
	}
	
	@Override
	public String serialize() {
		return "set_SENSORNOTIFY," + this.module + ":" + this.port + "," + this.sensorId +
				"," + this.sensorValue + "\r\n";
	}
	
	@Override
	public void handleReply(final String reply) {
		super.handleReply(reply);
		this.response = reply;
	}
	
	@Override
	public String getError() {
		// Errors recorded by GcCommand take precedence over the reply text.
		if (super.getError() != null) {
			return super.getError();
		}
		
		// A reply starting with "SENSORNOTIFY" means success, and any other reply is returned as
		// the error text. A reply must have arrived first, because response is dereferenced here.
		if (this.response.startsWith("SENSORNOTIFY")) {
			return null;
		} else {
			return this.response;
		}
	}

}
