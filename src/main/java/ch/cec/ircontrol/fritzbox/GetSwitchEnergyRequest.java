/*
 * Asks the box for a switch actor's energy value with a GET on homeautoswitch.lua, using
 * switchcmd=getswitchenergy, the session id and the URL-encoded ain. The answer is kept as plain
 * text and counts as valid only for status 200 with non-empty text.
 */
package ch.cec.ircontrol.fritzbox;

import java.net.URLEncoder;

import org.w3c.dom.Document;

import ch.cec.ircontrol.util.StringUtils;

public class GetSwitchEnergyRequest extends FritzRequest {

    private String encodedAin;

    public GetSwitchEnergyRequest(String gatewayAin) {
        super();
        try {
            // If encoding throws, encodedAin stays null and the path ends in ain=null.
            this.encodedAin = URLEncoder.encode(gatewayAin, "UTF-8");
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    public void setDocument(Document document) {
        super.setDocument(document);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getPath() {
        return "/webservices/homeautoswitch.lua?switchcmd=getswitchenergy&sid=" + this.getSessionId() + "&ain=" + encodedAin;
    }

    @Override
    public boolean isXmlResponse() {
        return false;
    }

    @Override
    public boolean isValid() {
        return this.getStatusCode() == 200 && !StringUtils.isEmpty(this.getResponseText());
    }
}
