/*
 * Base for openHAB REST requests. It holds the gateway that supplies the rest path, and an
 * optional thing that is null for gateway-level requests.
 */
package ch.cec.ircontrol.openhab;

import ch.cec.ircontrol.gateway.HttpMethods;
import ch.cec.ircontrol.gateway.StatusSource;
import ch.cec.ircontrol.harmony.json.JsonObject;

public abstract class OpenHabRequest extends HttpMethods implements StatusSource {

    private OpenHabGateway gateway;
    private OpenHabThing thing;

    public OpenHabRequest(OpenHabGateway gateway, OpenHabThing thing) {
        this.gateway = gateway;
        this.thing = thing;
    }

    @Override
    public String resolveText(String text) {
        return null;
    }

    @Override
    public Object getState() {
        return null;
    }

    /**
     * Reads a property of the first JSON object in the response. Returns null when there is no
     * response, no object or no such property; a value that isn't a String throws
     * ClassCastException.
     */
    public String getProperty(String name) {
        String result = null;
        if (getResponse() != null) {
            JsonObject obj = getResponse().getFirstObject();
            if (obj != null) {
                Object value = obj.getProperty(name);
                if (value != null) {
                    result = (String) value;
                }
            }
        }
        return result;
    }

    public OpenHabGateway getGateway() {
        return gateway;
    }

    public OpenHabThing getThing() {
        return thing;
    }

}
