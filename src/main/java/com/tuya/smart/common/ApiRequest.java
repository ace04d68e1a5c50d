/*
 * Gathers the parts of one API call through setters that each return this, so calls can be
 * chained, and then build() hands the whole object to a RequestImpl.
 */
package com.tuya.smart.common;

public class ApiRequest {

    private String apiName;
    private Callback callback;
    private byte[] body;
    private RequestMethod requestMethod;
    /**
     * Unlike the other fields, url is public and has no getter or setter here, so it is read and
     * written directly.
     */
    public String url;
    private String[] headers;
    private  String path;

    public ApiRequest setRequestMethod(RequestMethod requestMethod) {
        this.requestMethod = requestMethod;
        return this;
    }

    public ApiRequest setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public ApiRequest setApiName(String apiName) {
        this.apiName = apiName;
        return this;
    }

    public ApiRequest setBody(byte[] body) {
        this.body = body;
        return this;
    }

    public ApiRequest setHeaders(String[] headers) {
        this.headers = headers;
        return this;
    }

    public String getPath() {
        return this.path;
    }

    public ApiRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public byte[] getBody() {
        return this.body;
    }

    public RequestMethod getRequestMethod() {
        return this.requestMethod;
    }

    public String getApiName() {
        return this.apiName;
    }

    public Callback getCallback() {
        return this.callback;
    }

    public String[] getHeaders() {
        return this.headers;
    }

    /**
     * Call after the setters: RequestImpl receives this object itself, so any field never set
     * stays null on the object it receives.
     */
    public Request build() {
        return new RequestImpl(this);
    }
}
