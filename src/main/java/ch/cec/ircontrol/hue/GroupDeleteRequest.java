/*
 * Deletes one group with DELETE /api/<username>/groups/<groupId> and an empty body. The
 * constructor accepts only a HueGroup, and the cast in getPath relies on that.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.HttpMethods.Method;

public class GroupDeleteRequest extends HueBridgeRequest {

	public GroupDeleteRequest(HueGateway gateway, HueGroup group) {
		super(gateway, group);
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
		HueGroup group = (HueGroup)getListener();
		return "/api/"+getBridge().getUsername()+"/groups/"+group.getGroupId();
	}

}
