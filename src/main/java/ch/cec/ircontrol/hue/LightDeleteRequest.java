/*
 * Deletes one light with DELETE /api/<username>/lights/<lightId> and an empty body. The
 * constructor accepts only a HueLight, and the cast in getPath relies on that.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.HttpMethods.Method;

public class LightDeleteRequest extends HueBridgeRequest {

	public LightDeleteRequest(HueGateway gateway, HueLight light){
		super(gateway, light);
	}
	
	@Override
	public String getBody() {
		return "";
	}

	@Override
	public Method getMethod() {
		return Method.DELETE;
	}

	@Override
	public String getPath() {
		HueLight light = (HueLight)getListener();
		return "/api/" +getBridge().getUsername()+ "/lights/"+light.getLightId();
	}	
}
