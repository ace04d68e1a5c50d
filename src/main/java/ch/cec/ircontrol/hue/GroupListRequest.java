/*
 * Lists the bridge's groups with a GET on /api/<username>/groups. After the reply arrives,
 * getGroups turns each object inside the top-level response object into a HueGroup tied to this
 * bridge's id.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.HttpMethods.Method;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;

import java.util.ArrayList;

public class GroupListRequest extends HueBridgeRequest {

	public GroupListRequest(HueGateway gateway){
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
		return "/api/" +getBridge().getUsername()+ "/groups";
	}
	
	public HueGroup[] getGroups(){
		ArrayList<HueGroup> list = new ArrayList<HueGroup>();
		JsonNode responseDoc = getResponse();
		// With no response, or a response with no first child, an empty array is returned rather
		// than null.
		if(responseDoc != null){
			JsonNode firstNode = responseDoc.getChild(0);
			if(firstNode != null){
				for(JsonNode groupNode : firstNode.getChildren()){
					if(groupNode instanceof JsonObject){
						HueGroup group = new HueGroup((JsonObject)groupNode);
						group.setGateway(getBridge().getId());
						group.reset();
						list.add(group);
					}
				}
			}
		}
		return list.toArray(new HueGroup[list.size()]);
	}
}
