// Missing from the first commit; written from its only caller (ApiRequest.build): the request the
// builder's values describe, fixed at build time.
package com.tuya.smart.common;

/**
 * Fixed request taken from an ApiRequest: the constructor reads name, URL, path, callback, body,
 * method and headers once into final fields.
 */
public class RequestImpl implements Request {
    final String apiName, url, path;
    final Callback callback;
    final byte[] body;
    final RequestMethod requestMethod;
    final String[] headers;

    public RequestImpl(ApiRequest builder) {
        apiName = builder.getApiName();
        // url is read directly as a field, while every other value comes from a getter.
        url = builder.url;
        path = builder.getPath();
        callback = builder.getCallback();
        body = builder.getBody();
        requestMethod = builder.getRequestMethod();
        headers = builder.getHeaders();
    }
}
