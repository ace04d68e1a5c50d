/*
 * Lists the bridge's lights with a GET on /api/<username>/lights. After the reply arrives,
 * getLights turns each object inside the top-level response object into a HueLight tied to this
 * bridge's id and resets it.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.HttpMethods.Method;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;

import java.util.ArrayList;

public class LightListRequest extends HueBridgeRequest {

	public LightListRequest(HueGateway gateway){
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
		return "/api/" +getBridge().getUsername()+ "/lights";
	}
	
	public HueLight[] getLights(){
		ArrayList<HueLight> lightList = new ArrayList<HueLight>();
		JsonNode responseDoc = getResponse();
		if(responseDoc != null){
			JsonNode firstNode = responseDoc.getChild(0);
			if(firstNode != null){
				for(JsonNode lightNode : firstNode.getChildren()){
					// Only object children become lights. With no response an empty array is
					// returned rather than null.
					if(lightNode instanceof JsonObject){
						HueLight light = new HueLight((JsonObject)lightNode);
						light.setGateway(getBridge().getId());
						light.reset();
						lightList.add(light);
					}
				}
			}
		}
		return lightList.toArray(new HueLight[lightList.size()]);
	}
}
