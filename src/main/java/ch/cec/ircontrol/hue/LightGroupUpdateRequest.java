/*
 * Sends a PUT to the resource's own path to rename a light, or to update a group's name, light ids
 * and Room class. Unlike group creation, no type field is sent.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.HttpMethods.Method;
import ch.cec.ircontrol.util.JsonArrayBuilder;
import ch.cec.ircontrol.util.JsonObjectBuilder;

public class LightGroupUpdateRequest extends HueBridgeRequest {

	public LightGroupUpdateRequest(HueGateway gateway, HueResource listener) {
		super(gateway, listener);
	}

	@Override
	public String getBody() {
		JsonObjectBuilder builder = new JsonObjectBuilder();
		Device2 listener = getListener();
		// A light sends only its name, and a listener of any other type adds no fields.
		if (listener instanceof HueLight) {
			HueLight light = (HueLight)listener;
			builder.putString("name", light.getName());			
		} else if (listener instanceof HueGroup) {
			HueGroup group = (HueGroup)listener;
			builder.putString("name", group.getName());
			if ("Room".equals(group.getGroupType())) {
				builder.putString("class", group.getGroupClass());
			}
			JsonArrayBuilder aBuilder = new JsonArrayBuilder();
			for(HueLight light : group.getLights()) {
				aBuilder.addString(light.getLightId());
			}
			builder.putArray("lights", aBuilder);
		}
		return builder.toJson();
	}

	@Override
	public Method getMethod() {
		return Method.PUT;
	}

	@Override
	public String getPath() {
		HueResource listener = getListener();
		if (listener instanceof HueLight) {
			HueLight light = (HueLight)listener;
			return "/api/"+getBridge().getUsername()+"/lights/"+light.getLightId();
		} else if(listener instanceof HueGroup) {
			HueGroup group = (HueGroup)listener;
			return "/api/"+getBridge().getUsername()+"/groups/"+group.getGroupId();
		}
		// A listener that is neither a light nor a group gets the literal path unknown.
		return "unknown";
	}

}
