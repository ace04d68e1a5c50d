package ch.cec.ircontrol.api.service;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.gateway2.AuthenticatedServiceRequest;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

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
        return new AuthenticatedServiceRequest(serviceUrl + scriptName, user, password);
    }

    /**
     * Parses an XML answer and returns its root element, or null when there is none.
     */
    public Node parseDocument(String xml) {
        if (xml == null) return null;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            return builder
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            Log.logThrowable("Unreadable service answer", LogCategory.NETWORK, e);
            return null;
        }
    }
}
