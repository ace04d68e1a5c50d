/*
 * Base for one HTTP request: subclasses supply the method, path and validity check. The shared
 * fields carry the session id going out and the status code plus either an XML document or plain
 * text coming back. isXmlResponse selects whether setDocument or setResponseText receives the
 * body.
 */
package ch.cec.ircontrol.fritzbox;

import org.w3c.dom.Document;

public abstract class FritzRequest {

	public static enum HttpMethod {
		GET, POST
	};

	private String sessionId;
	private String deviceId;
	private int statusCode;
	private Document document;
	private String responseText;

	public abstract HttpMethod getMethod();

	public abstract String getPath();

	public abstract boolean isValid();

	/**
	 * Defaults to true; subclasses override it to return false.
	 */
	public boolean requiresSession() {
		return true;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		// Trims surrounding whitespace, so a null id throws NullPointerException.
		this.deviceId = deviceId.trim();
	}

	/**
	 * True when the reply body is XML and goes to setDocument; plain-text replies go to
	 * setResponseText.
	 */
	public boolean isXmlResponse() {
		return true;
	}

	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}

	public String getResponseText() {
		return responseText;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

}
