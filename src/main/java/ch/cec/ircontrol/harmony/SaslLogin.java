/*
 * Sends a SASL PLAIN auth element on the hub connection, using the session identity from pairing
 * as both user and password. The credentials text is filled from a template, Base64-encoded and
 * placed in the element, and sendAndAwait waits for a reply that matches() accepts.
 */
package ch.cec.ircontrol.harmony;

import android.util.Base64;

public class SaslLogin extends HubRequest {
    private String identity;
    private String authTemplate = "<auth mechanism=\"PLAIN\" xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">%%login%%</auth>";
    private String credentialsTemplate = "username:%%user%%@x.com\npassword:%%password%%";

    public SaslLogin(HarmonyGateway hub, String identity) {
        super(hub);
        this.identity = identity;
    }

    @Override
    public boolean matches(String data) {
        // The response should be:
        // <success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"/>
        return data.startsWith("<success ") && data.endsWith("/>");
    }

    public void sendLogin() {
        // Base64.DEFAULT wraps lines and adds a trailing newline, so the encoded text ends with a
        // line break inside the auth element.
        String credentials = Base64.encodeToString(
                credentialsTemplate.replaceAll("%%user%%", identity)
                        .replaceAll("%%password%%", identity).getBytes(), Base64.DEFAULT);
        String data = authTemplate.replaceAll("%%login%%", credentials);
        getHub().sendAndAwait(this, data);
    }
}
