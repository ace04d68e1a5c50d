/*
 * Queries one Hue light or group with a GET and turns the stored JSON reply into power state and
 * colour. After a reply without error, resolveText reads fields from the light's "state" object or
 * the group's "action" object. updateColor then converts hue, saturation and brightness into an
 * RGB hex string and fires it as a "color" event, for a group also under each member light's id.
 */
package ch.cec.ircontrol.hue;

import android.graphics.Color;

import ch.cec.ircontrol.harmony.json.JsonDocument;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.gateway.HttpMethods.Method;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

public class HueDevice extends HueBridgeRequest {

	public HueDevice(HueGateway bridge,	HueResource listener) {
		super(bridge,listener);
	}
	@Override
	public Method getMethod() {
		return Method.GET;
	}
	
	@Override
	public String getBody(){
		return null;
	}
	/**
	 * Returns null when the listener is neither a light nor a group, or when no document or first
	 * object has been received yet.
	 */
	@Override
	public String resolveText(String key){
		HueResource resource = getListener();
		if(resource instanceof HueLight){
			JsonDocument doc = getDocument();
			if(doc != null){
				JsonObject obj = doc.getFirstObject();
				if(obj != null){
					return obj.getObject("state").getProperty(key);
				}
			}
		}else if(resource instanceof HueGroup){
			JsonDocument doc = getDocument();
						if(doc != null){
							JsonObject obj = doc.getFirstObject();
							if(obj != null){
								return obj.getObject("action").getProperty(key);
							}
						}
		}
		return null;
	}
	@Override
	public void onResponse(JsonDocument doc) {
		super.onResponse(doc);
		// Logs and recolours only when the superclass handling left no error for this reply.
		if(getError() == null){
			Log.log("Hue device "+getListener().getId()+" reachable="+resolveText("reachable")+" on="+resolveText("on")+" hue="+resolveText("hue")+" bri="+resolveText("bri"),LogCategory.GATEWAYCOMM);
			updateColor();
		}	
	}
	/**
	 * A light with id 3, for example, gives /api/<username>/lights/3; any other listener type
	 * yields the literal path "unknown".
	 */
	@Override
	public String getPath() {
		HueResource hueRes = getListener();
		if(hueRes instanceof HueLight)
			return "/api/"+getBridge().getUsername()+"/lights/"+((HueLight)hueRes).getLightId();
		else if(hueRes instanceof HueGroup)
			return "/api/"+getBridge().getUsername()+"/groups/"+((HueGroup)hueRes).getGroupId();
		else{
			return "unknown";
		}
	}
	
	/**
	 * Returns null before a document arrives. An unreachable light reports not_set whatever its
	 * "on" flag, while a group counts as on only when "all_on" is true.
	 */
	@Override
	public PowerState getState(){
		JsonDocument doc = getDocument();
		if(doc != null){
			JsonObject obj = doc.getFirstObject();
			if(obj != null){
				if(getListener() instanceof HueLight){
					JsonObject state = obj.getObject("state");
					boolean on = "true".equals(state.getProperty("on"));
					boolean reachable = "true".equals(state.getProperty("reachable"));
					if(reachable){
						return on?PowerState.on:PowerState.off;
					}else
						return PowerState.not_set;
				}else if(getListener() instanceof HueGroup){
					JsonObject state = obj.getObject("state");
					boolean on = "true".equals(state.getProperty("all_on"));
					boolean any = "true".equals(state.getProperty("any_on"));
					return on?PowerState.on:PowerState.off;
				}
			}
		}
		return null;
	}
	
	protected void updateColor(){
		
		String huestr = resolveText("hue");
		String brightness = resolveText("bri");
		String sat = resolveText("sat");
		if(huestr != null && brightness != null && sat != null && huestr.length()>0 && brightness.length()>0 && sat.length()>0){
			int hue = Integer.parseInt(huestr);
			float bri = Integer.parseInt(brightness);
			float saturation = Integer.parseInt(sat);
			// Hue values range 0..65535, saturation and brightness 0..254
			float hue360 = hue*360f/65535;
			float sat255 = saturation/254;
			float bri255 = bri/254;
			float[] hsv = new float[3];
			hsv[0] = hue360;
			hsv[1] = sat255;
			hsv[2] = bri255;
			int color = Color.HSVToColor(hsv);
			int green = Color.green(color);
			int blue = Color.blue(color);
			int red = Color.red(color);
			// Prefixing "0" and keeping the last two characters pads each channel to two hex
			// digits: 5 gives "05" and 200 gives "c8".
			String blueStr = "0"+Integer.toHexString(blue);
			blueStr = blueStr.substring(blueStr.length()-2);
			String redStr = "0"+Integer.toHexString(red);	
			redStr =redStr.substring(redStr.length()-2);
			String greenStr = "0"+Integer.toHexString(green);
			greenStr = greenStr.substring(greenStr.length()-2);
			String on = resolveText("on");
			if("true".equals(on)){
				Event evt = new Event(getListener().getId(),"color","#"+redStr+greenStr+blueStr);
				EventBus.fire(evt);
				if(getListener() instanceof HueGroup){
					for (HueLight light : ((HueGroup)getListener()).getLights()) {
						Event evt2 = new Event(light.getId(),"color","#"+redStr+greenStr+blueStr);
						EventBus.fire(evt2);
					}
				}
			}
		}
	}

}
