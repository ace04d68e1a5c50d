/*
 * Creates a group on a Hue bridge by POSTing the listener group's name, its type, its light ids
 * and, for Room groups, its class to /api/<username>/groups. When the reply carries no error,
 * onResponse reads the new id from the success entry and stores it on the group.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.gateway.HttpMethods.Method;
import ch.cec.ircontrol.harmony.json.JsonDocument;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.util.JsonArrayBuilder;
import ch.cec.ircontrol.util.JsonObjectBuilder;

public class GroupCreateRequest extends HueBridgeRequest {

	public GroupCreateRequest(HueGateway gateway, HueResource listener) {
		super(gateway, listener);
	}

	@Override
	public String getBody() {
		JsonObjectBuilder builder = new JsonObjectBuilder();
		HueResource listener = getListener();
		if (listener instanceof HueGroup) {
			HueGroup group = (HueGroup)listener;
			builder.putString("name", group.getName());
			builder.putString("type", group.getGroupType());
			if ("Room".equals(group.getGroupType())) {
				builder.putString("class", group.getGroupClass());
			}
			JsonArrayBuilder aBuilder = new JsonArrayBuilder();
			for(HueLight light : group.getLights()) {
				// Lights are sent by their bridge light id, in the order that getLights returns
				// them.
				aBuilder.addString(light.getLightId());
			}
			builder.putArray("lights", aBuilder);
		}
		return builder.toJson();
	}

	@Override
	public Method getMethod() {
		return Method.POST;
	}

	@Override
	public String getPath() {
		HueResource listener = getListener();
		return "/api/"+getBridge().getUsername()+"/groups";
	}

	@Override
	public void onResponse(JsonDocument document) {
		super.onResponse(document);
		if(getError() == null){
			// Walks the reply shape [{"success":{"id":...}}]: the document holds an array, the
			// array's first object holds the object keyed success, and that object holds the id.
			// Any other shape leaves the group unchanged.
			JsonNode firstRespNode = document.getChild(0);
			if(firstRespNode != null){
				JsonNode firstNode = firstRespNode.getChild(0);
				if(firstNode != null){
					JsonNode successNode = firstNode.getChild(0);
					if(successNode instanceof JsonObject){
						JsonObject responseObject = (JsonObject) successNode;
						if("success".equals(responseObject.getName())){
							String newId = responseObject.getProperty("id");
							Log.log("ID of new created group " + getListener().getName() + ": " + newId, LogCategory.GATEWAYCOMM);
							// The same new id is written as base id, unique id and group id.
							getListener().setBaseId(newId);
							getListener().setUniqueId(newId);
							((HueGroup)getListener()).setGroupId(newId);
						}
					}
				}
			}
		}
	}

}
