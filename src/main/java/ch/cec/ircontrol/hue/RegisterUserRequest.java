/*
 * Registers this app with a Hue bridge by POSTing a devicetype of IRControl# plus the bridge id to
 * /api. getUsername then reads the username that the bridge returned in its success entry.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.HttpMethods.Method;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.util.JsonObjectBuilder;

public class RegisterUserRequest extends HueBridgeRequest {

	public RegisterUserRequest(HueGateway gateway){
		super(gateway, null);
	}
	
	@Override
	public String getBody() {
		JsonObjectBuilder builder = new JsonObjectBuilder();
		builder.putString("devicetype", "IRControl#"+getBridge().getId());
		return builder.toJson();
	}

	@Override
	public Method getMethod() {
		return Method.POST;
	}

	@Override
	public String getPath() {
		return "/api";
	}

	public String getUsername() {
		// getResponse must already hold the reply, whose shape is [{"success":{"username":...}}].
		// Null is returned when no success object is found.
		JsonNode firstChild = getResponse().getChild(0);
		JsonNode successNode = firstChild != null ? firstChild.getChild(0) : firstChild ;
		JsonObject success = findNode(successNode, "success");
		if(success != null){
			return success.getProperty("username");
		}
		return null;
	}

}
