/*
 * Asks the bridge to search for new lights with a POST to /api/<username>/lights and an empty
 * body, and the reply is not read here.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.HttpMethods.Method;

public class LightSearchRequest extends HueBridgeRequest {

	public LightSearchRequest(HueGateway gateway){
		super(gateway, null);
	}
	
	@Override
	public String getBody() {
		return "";
	}

	@Override
	public Method getMethod() {
		return Method.POST;
	}

	@Override
	public String getPath() {
		return "/api/" +getBridge().getUsername()+ "/lights";
	}	
}
