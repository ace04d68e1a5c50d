/*
 * GETs the rest root itself with no body; the gateway uses it to test the connection.
 */
package ch.cec.ircontrol.openhab;

import ch.cec.ircontrol.harmony.json.JsonObject;

public class OpenHabVersionRequest extends OpenHabRequest {

    public OpenHabVersionRequest(OpenHabGateway gateway) {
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
        return getGateway().getRestPath();
    }

    /**
     * Reads "version" from the first child of the response, cast to JsonObject; returns "" when
     * there is no response.
     */
    public String getVersion() {
        if (getResponse() != null) {
            return ((JsonObject) getResponse().getChildren()[0]).getProperty("version");
        }
        return "";
    }

}
