/*
 * Builds a GET request to /api/v1/device/ and reads values out of the JSON response. Every
 * accessor takes the document's first object and then that object's first child, which must itself
 * be an object. Each returns null when there is no document yet or that child is not an object.
 * getState maps the "on" flag to a PowerState. getHsvComponent converts the "color" value, given
 * in hsv or rgb mode, into scaled integer hue, saturation and brightness.
 */
package ch.cec.ircontrol.mystrom;

import android.graphics.Color;

import ch.cec.ircontrol.gateway.BaseGateway;
import ch.cec.ircontrol.gateway.HttpMethods;
import ch.cec.ircontrol.harmony.json.JsonDocument;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.hue.PowerState;

/**
 * State-Evaluation of a Bulb
 */
public class BulbState extends ApiRequest {


    public BulbState(BaseGateway gateway) {
        super(gateway);
    }

    @Override
    public String getTitle() {
        // The request has no title.
        return null;
    }

    @Override
    public String getApiPath() {
        return "/api/v1/device/";
    }

    @Override
    public HttpMethods.Method getMethod() {
        return HttpMethods.Method.GET;
    }

    /**
     * Returns the raw string of one property of the first child object, or null.
     */
    public String getProperty(String name) {
        JsonDocument document = getDocument();
        if (document != null) {
            JsonObject root = document.getFirstObject();
            // The first child is used whatever its key may be.
            JsonNode node = root.getChild(0);
            if (node instanceof JsonObject) {
                JsonObject state = (JsonObject) node;
                return state.getProperty(name);
            }
        }
        return null;
    }

    @Override
    public Object getState() {
        JsonDocument document = getDocument();
        if (document != null) {
            JsonObject root = document.getFirstObject();
            JsonNode node = root.getChild(0);
            if (node instanceof JsonObject) {
                JsonObject state = (JsonObject) node;
                // "true" maps to on and "false" to off; any other value, including a missing one,
                // gives not_set.
                String value = state.getProperty("on");
                if ("true".equals(value)) {
                    return PowerState.on;
                } else {
                    value = state.getProperty("on");
                    if ("false".equals(value)) {
                        return PowerState.off;
                    } else {
                        return PowerState.not_set;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String getHsvComponent(String name) {
        JsonDocument document = getDocument();
        if (document != null) {
            JsonObject root = document.getFirstObject();
            JsonNode node = root.getChild(0);
            if (node instanceof JsonObject) {
                JsonObject state = (JsonObject) node;
                // -1 marks a component that was not computed, and the checks at the end then
                // return null for it.
                int h = -1;
                int s = -1;
                int v = -1;
                String mode = state.getProperty("mode");
                String color = state.getProperty("color");
                if ("hsv".equals(mode) && color != null) {
                    // In hsv mode the color must split on ';' into exactly three integers. For
                    // example "180;50;100" gives h = 180*65536/360 = 32768, s = 50*254/100 = 127
                    // and v = 254, with integer division truncating.
                    String[] comp = color.split("[;]");
                    if (comp != null && comp.length == 3) {
                        h = Integer.parseInt(comp[0]) * 65536 / 360;
                        s = Integer.parseInt(comp[1]) * 254 / 100;
                        v = Integer.parseInt(comp[2]) * 254 / 100;
                    }
                } else if ("rgb".equals(mode)) {
                    // In rgb mode the color is hex without '#'. colorToHSV gives hue in degrees
                    // and saturation and value from 0 to 1, so "FF0000" yields h = 0, s = 254 and
                    // v = 254.
                    int col = Color.parseColor("#" + color);
                    float hsv[] = new float[3];
                    Color.colorToHSV(col, hsv);
                    h = (int) (hsv[0] * 65536 / 360);
                    s = (int) (hsv[1] * 254);
                    v = (int) (hsv[2] * 254);
                }
                // The name selects "bri", "sat" or "hue"; any other name, or a component left at
                // -1, returns null.
                if ("bri".equals(name) && v >= 0) {
                    return Integer.toString(v);
                } else if ("sat".equals(name) && s >= 0) {
                    return Integer.toString(s);
                } else if ("hue".equals(name) && h >= 0) {
                    return Integer.toString(h);
                }
            }
        }
        return null;

    }
}
