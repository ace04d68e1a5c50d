/*
 * GETs the rest path followed by /things with no body; the gateway reads the response's first
 * child as the array of things.
 */
package ch.cec.ircontrol.openhab;

public class OpenHabThingsRequest extends OpenHabRequest {

    public OpenHabThingsRequest(OpenHabGateway gateway) {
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
        return getGateway().getRestPath()+"/things";
    }

}
