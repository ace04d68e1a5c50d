/*
 * Requests the bridge's new-lights listing with a GET and keeps its "lastscan" property for
 * getLastScan.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.harmony.json.JsonDocument;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.gateway.HttpMethods.Method;

public class HueNewLightsScan extends HueBridgeRequest {
	
	/**
	 * Stays null until a reply arrives without error; each later such reply overwrites it.
	 */
	private String lastScan;

	public HueNewLightsScan(HueGateway bridge) {
		super(bridge, null);
	}

	@Override
	public String getPath() {
		return "/api/"+getBridge().getUsername()+"/lights/new";
	}

	@Override
	public Method getMethod() {
		return Method.GET;
	}

	@Override
	public String getBody() {
		return null;
	}
	
	@Override
	public void onResponse(JsonDocument doc){
		super.onResponse(doc);
		if(doc != null && getError() == null){
			JsonObject obj = doc.getFirstObject();
			String ls = obj.getProperty("lastscan");
			lastScan = ls;
		}
	}
	
	public String getLastScan(){
		return lastScan;
	}

}
