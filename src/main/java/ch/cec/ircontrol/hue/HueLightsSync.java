/*
 * Fetches the bridge's full light list and, for a group listener, fires state and colour events
 * for each listed light in the group, or for every light when the group id ends in "-all". The
 * matched light's JSON is kept in matchedState, so resolveText and the inherited updateColor read
 * that light. device redirects getListener, so the events carry the light's id.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.harmony.json.JsonDocument;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.gateway.HttpMethods.Method;

public class HueLightsSync extends HueDevice {
	
	public HueLightsSync(HueGateway bridge,	HueResource listener) {
		super(bridge,listener);
	}

	@Override
	public String getBody() {
		return null;
	}
	
	private JsonObject matchedState;
	private HueResource device;

	@Override
	public Method getMethod() {
		return Method.GET;
	}
	@Override
	public String resolveText(String key) {
		if(matchedState != null){
			return matchedState.getObject("state").getProperty(key);
		}
		return null;

	}
	@Override
	public void onResponse(JsonDocument doc) {
		super.onResponse(doc);
		if(getListener() instanceof HueGroup){
			HueGroup groupListener = (HueGroup)getListener();
			
			JsonNode docNode = getDocument();
			if(docNode != null){
				// The first child holds one object per light, and each object's name becomes that
				// light's id.
				JsonNode childNode = docNode.getChild(0);
				if(childNode != null){
					JsonNode[] children = childNode.getChildren();
					for (JsonNode node : children) {
						if(node instanceof JsonObject){
							JsonObject obj = (JsonObject) node;
							HueLight light = new HueLight(obj);
							light.setGateway(getBridge().getId());
							device = light;
							if(groupListener.hasLight(light.getId()) || groupListener.getId().endsWith("-all")){
								matchedState = obj;
								light.setState(resolveText("on"), this);
								updateColor();
							}
						}						
					}
				}
			}
			
		}
	}
	

	@Override
	public String getPath() {
		return "/api/"+getBridge().getUsername()+"/lights";
	}
	@Override
	public HueResource getListener() {
		if(device != null){
			return device;
		}
		return super.getListener();
	}
	@Override
	public PowerState getState() {
		
		return super.getState();
	}
	
	@Override
	protected void updateColor(){
		// Colour is computed only once a light has matched, because resolveText returns null until
		// then.
		if(matchedState != null)
			super.updateColor();
	}

}
