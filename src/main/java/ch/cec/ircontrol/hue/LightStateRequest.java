/*
 * Sets the power, hue, saturation, brightness or color of a light with a PUT to its state path, or
 * of a group with a PUT to its action path. getBody converts the requested values into bridge
 * ranges. When a color is given, getBody also fires a color event for the resource and for each
 * light of a group. onResponse records the new on or off state on the listener only when the reply
 * has no error.
 */
package ch.cec.ircontrol.hue;

import android.graphics.Color;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.gateway.HttpMethods.Method;
import ch.cec.ircontrol.harmony.json.JsonDocument;
import ch.cec.ircontrol.util.JsonObjectBuilder;

public class LightStateRequest extends HueBridgeRequest {

	private HueLightActionWrapper state;

	public LightStateRequest(HueGateway gateway, HueResource listener, HueLightActionWrapper state) {
		super(gateway, listener);
		this.state = state;
	}

	@Override
	public String getBody() {
		JsonObjectBuilder objectBuilder = new JsonObjectBuilder();
		if (PowerState.on.equals(state.getState())) {
			objectBuilder.putBoolean("on", true);
		} else if (PowerState.off.equals(state.getState())) {	
			objectBuilder.putBoolean("on", false);
		}
		// With off, only on:false is sent. With on or not_set, any given color values follow, and
		// not_set sends no on field.
		if (!PowerState.off.equals(state.getState())) {
			Integer hue = state.getHue();
			if(hue != null){
				objectBuilder.putInt("hue", hue);
			}
			Integer sat = state.getSaturation();
			if( sat != null){
				// The percentage is scaled to 1..254, so 50 gives 50*254/100 = 127, 0 or less
				// gives 1, and anything above 100 gives 254.
				Integer hueSat = (sat <= 0 ? 1 : sat > 100 ? 254 : (sat * 254 / 100));
				objectBuilder.putInt("sat", hueSat);
			}
			Integer bri = state.getBrightness();
			if(bri != null){
				// Brightness uses the same scale, so 100 gives 254 and -5 gives 1.
				bri = bri > 0 ? (bri > 100 ? 254 : (bri * 254 / 100)) : 1;
				objectBuilder.putInt("bri", bri);
			}
			String color =state.getColor(); 
			if(color != null && color.length() >0){
				int col = Color.parseColor(color);
				float[] hsv = new float[3];
			    Color.colorToHSV(col, hsv);
			    // The HSV hue in degrees becomes the 0..65535 range, so 180 gives 180*65535/360 =
			    // 32767.5, truncated to 32767. Saturation and value run from 0 to 1 and become
			    // 0..254.
			    int hueHue = ((int) (hsv[0] * 65535 / 360));
			    objectBuilder.putInt("hue", hueHue);
			    int satHue = ((int) (hsv[1] * 254));
			    objectBuilder.putInt("sat", satHue);
			    int briHue = ((int) (hsv[2] * 254));
			    objectBuilder.putInt("bri", briHue);
			    // These events fire each time getBody runs, before the bridge has answered.
			    EventBus.fire(new Event(this.getListener().getId(), "color", color));
			    if(getListener() instanceof HueGroup){
			    	HueGroup group = (HueGroup) getListener();
			    	for(HueLight light : group.getLights()){
			    		EventBus.fire(new Event(light.getId(), "color", color));
					}
			    }
			}
		}
		Log.log("Set Hue Light State on "+getListener().getId()+" - "+objectBuilder.toAttributes(), LogCategory.ACTION);
		return objectBuilder.toJson();
	}

	@Override
	public Method getMethod() {
		return Method.PUT;
	}

	@Override
	public String getPath() {
		HueResource hueResource = getListener();
		if(hueResource instanceof HueLight){
			return "/api/" + getBridge().getUsername() + "/lights/" + ((HueLight)hueResource).getLightId() + "/state";
		} else if(hueResource instanceof HueGroup){
			return "/api/" + getBridge().getUsername() + "/groups/" + ((HueGroup)hueResource).getGroupId() + "/action";
		}
		return "unknown";
	}

	public HueLightActionWrapper getRequestedState() {
		return state;
	}

	@Override
	public void onResponse(JsonDocument doc) {
		super.onResponse(doc);
		if (getError() == null) {
			if(PowerState.on.equals(getRequestedState().getState())){
				getListener().setState("on", this);
			}else if(PowerState.off.equals(getRequestedState().getState())){
				getListener().setState("off", this);
			}
		}
	}
	
}
