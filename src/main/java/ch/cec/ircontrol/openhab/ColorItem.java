/*
 * Fetches one openHAB item over REST with GET. When the item is a Color with brightness above
 * zero, it turns the item's state into an RGB hex string and fires it as a "color" event on the
 * EventBus. resolveText first rescales openHAB's "h,s,b" state, given in degrees and percent, to
 * hue 0..65535 and saturation and brightness 0..254, and sendColor converts these back to Android
 * HSV. getState reports on or off for Color items, returns the raw state for Dimmer items, and
 * otherwise defers to the superclass. getLabel, getOptions and isReadOnly read other fields of the
 * same response document.
 */
package ch.cec.ircontrol.openhab;

import android.graphics.Color;

import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.gateway.HttpMethods;
import ch.cec.ircontrol.harmony.json.JsonDocument;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.hue.PowerState;

import java.util.ArrayList;

public class ColorItem extends OpenHabRequest {

  private final String itemName;
	
  
	public ColorItem( OpenHabGateway gateway, OpenHabThing device, String item ) {
		super( gateway, device );
		this.itemName = item;
	}

	
	@Override
	public HttpMethods.Method getMethod() {
		return HttpMethods.Method.GET;
	}

	
  @Override
  public void onResponse( JsonDocument document ) {
	super.onResponse(document);
	// The color event fires only when the state resolves to on and the request has no error.
	if( PowerState.on.equals(this.getState() ) && getError() == null ) {
	  sendColor();
    }
  }


  private void sendColor() {
	// Example: the state "120,100,50" resolves to hue 21845, sat 254 and bri 127, giving HSV
	// {120.0, 1.0, 0.5}, a mid-brightness green.
	int hue = Integer.parseInt(this.resolveText( "hue" ));
	int sat = Integer.parseInt(this.resolveText( "sat" ));
	int bri = Integer.parseInt(this.resolveText( "bri" ));
	float hsv[] = { 360 * hue / 65535.0F, sat/(float)254, bri/(float)254 };
	int iColor = Color.HSVToColor( hsv );
	int green = Color.green(iColor);
	int blue = Color.blue(iColor);
	int red = Color.red(iColor);
	String r, g, b;
	// Each channel gets a leading "0" and is cut to its last two characters, so values below 16
	// keep two hex digits: 5 gives "05" and 255 gives "ff". The event string is assembled in the
	// order red, green, blue.
	String s = "0" + Integer.toHexString(blue);
	b = s.substring(s.length()-2);
	s = "0" + Integer.toHexString(red);
	r = s.substring(s.length()-2);
	s = "0" + Integer.toHexString(green);
	g = s.substring(s.length()-2);
	Event event = new Event( getThing().getId(), "color", "#" + r + g + b );
	EventBus.fire(event);
  }


  @Override
  public String resolveText( String name ) {
    // required stuff:
    // hue sat bri on
    JsonObject item = getDocument().getFirstObject();
    if( "Color".equals(item.getProperty("type" ) ) ) {
      String state = item.getProperty("state");
      if( state != null ) {
        // split by comma
        String[] parts = state.split("[,]");
        // Only a three-part state is rescaled, and any other name or shape falls through to the
        // superclass. Integer division truncates: "120,100,50" gives hue 65535*120/360 = 21845,
        // sat 254*100/100 = 254 and bri 254*50/100 = 127.
        if( parts.length == 3 ) {
          if( "hue".equals(name)) {
            int hue = 65535 * Integer.parseInt(parts[0]) / 360;
            return Integer.toString(hue);
          }
          if( "sat".equals(name)) {
            return Integer.toString(254*Integer.parseInt(parts[1])/100);
          }
          if( "bri".equals(name)) {
            return Integer.toString(254*Integer.parseInt(parts[2])/100);
          }
        }
      }
    }
    return super.resolveText(name);
  }


  @Override
  public String getPath() {
	return getGateway().getRestPath() + "/items/" + itemName;
  }


  @Override
  public String getBody() {
	return null;
  }


  @Override
  public Object getState() {
    JsonObject item = getDocument().getFirstObject();
    if( "Color".equals(item.getProperty("type" ) ) ) {
      String state = item.getProperty("state");
      if( state != null ) {
        // split by comma
        String[] parts = state.split("[,]");
        if( parts.length == 3 ) {
          // The third part, brightness, decides power: "120,100,0" is off and any positive value
          // is on.
          return Integer.parseInt(parts[2]) > 0 ? PowerState.on : PowerState.off;
        }
      }
    }
    // For Dimmer items the state string itself is returned. It never equals PowerState.on, so
    // onResponse sends no color for them.
    if( "Dimmer".equals(item.getProperty("type" ) ) ) {
      return item.getProperty("state");
    }
    return super.getState();
  }


  public String getLabel() {
    // When the item has no label, its type is used instead.
    String label = getDocument().getFirstObject().getProperty("label");
    if( label != null ) {
      return label;
    }
    return getDocument().getFirstObject().getProperty("type");
  }


  public String[] getOptions() {
    ArrayList<String> options = new ArrayList<String>();
    JsonObject desc = getDocument().getFirstObject().getObject("stateDescription");
    if( desc != null ) {
      JsonNode optionList = desc.getArray("options");
      // Only object children of the options array are read, each adding its value property in
      // array order. Without a stateDescription the result is an empty array.
      for( JsonNode child: optionList.getChildren() ) {
        if( child instanceof JsonObject ) {
          JsonObject option = (JsonObject)child;
          options.add(option.getProperty("value"));
        }
      }
    }
    return options.toArray(new String[options.size()]);
  }


  public boolean isReadOnly() {
    JsonObject desc = getDocument().getFirstObject().getObject("stateDescription");
	// True only when a stateDescription exists and its readOnly property is exactly "true".
	return desc != null && desc.getProperty("readOnly").equals("true");
  }


}
