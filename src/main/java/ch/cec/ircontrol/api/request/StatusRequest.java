/*
 * Sends Status and lets the inherited parse fill the maps from the reply's status element.
 */
package ch.cec.ircontrol.api.request;

public class StatusRequest extends BluesoundRequest {

	public enum PlaybackSource {
		NETWORK,
		OPTICAL,
		TUNEIN,
		BLUETOOTH,
		UPNP,
		UNKNOWN;
	}
	
	public StatusRequest() {
		super ("Status");
	}
	
	@Override
	protected String getNodeName() {
		return "status";
	}

}
