package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.HttpMethods.Method2;

/**
 * POST to the lights path with an empty body.
 */
public class LightSearchRequest extends HueBridgeRequest {

	public LightSearchRequest(HueGateway gateway){
		super(gateway, null);
	}
	
	@Override
	public String getBody() {
		return "";
	}

	@Override
	public Method2 getMethod() {
		return Method2.POST;
	}

	@Override
	public String getPath() {
		return "/api/" +getBridge().getUsername()+ "/lights";
	}	
}
