/*
 * Builds authenticated requests to one script of a web service and turns the service's XML answers
 * into DOM elements. newRequest reads the URL, script name and credentials at call time, so the
 * setters and login must run first.
 */
package ch.cec.ircontrol.api.service;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.gateway2.AuthenticatedServiceRequest;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;


import org.w3c.dom.Node;

/**
 * Client of a script-based web service: requests go to serviceUrl + scriptName and carry the
 * credentials given to login.
 */
public class ServiceClient {
    private String serviceUrl;
    private String scriptName;
    private String user;
    private String password;

    public static ServiceClient create() {
        return new ServiceClient();
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public void login(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public AuthenticatedServiceRequest newRequest() {
        // The two parts are joined exactly as given, so any slash between them must already end
        // serviceUrl or start scriptName.
        return new AuthenticatedServiceRequest(serviceUrl + scriptName, user, password);
    }

    /**
     * Parses an XML answer and returns its root element, or null when there is none.
     */
    public Node parseDocument(String xml) {
        if (xml == null) return null;
        try {
            // The builder refuses external entities, and the text reaches it as UTF-8 bytes. Any
            // exception from building or parsing is logged under NETWORK and becomes null, so
            // callers get the same null for no answer as for an unreadable one.
            return XmlUtils.newBuilderWithoutExternalEntities()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            Log.logThrowable("Unreadable service answer", LogCategory.NETWORK, e);
            return null;
        }
    }
}
