/*
 * Reads the Hue bridge configuration with a GET on /api/<username>/config and no body. After the
 * inherited response handling, onResponse copies name, modelid and apiversion from the first
 * top-level object into the properties map, and a missing property is stored as null.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.HttpMethods.Method;
import ch.cec.ircontrol.harmony.json.JsonDocument;
import ch.cec.ircontrol.harmony.json.JsonObject;

import java.util.HashMap;

public class ConfigRequest extends HueBridgeRequest {

	
	/**
	 * Filled only by onResponse, and stays empty when the document or its first object is missing.
	 */
	private HashMap<String, String> properties = new HashMap<String, String>();
	
	public ConfigRequest(HueGateway gateway) {
		super(gateway, null);
	}

	@Override
	public String getBody() {
		return null;
	}

	@Override
	public Method getMethod() {
		return Method.GET;
	}

	@Override
	public String getPath() {
		return "/api/" + getBridge().getUsername() + "/config";
	}

	@Override
	public void onResponse(JsonDocument doc) {
		super.onResponse(doc);
		if(doc != null){
			JsonObject configObject = doc.getFirstObject();
			if(configObject != null){
				properties.put("name", configObject.getProperty("name"));
				properties.put("modelid", configObject.getProperty("modelid"));
				properties.put("apiversion", configObject.getProperty("apiversion"));
			}
		}
	}
	
}
