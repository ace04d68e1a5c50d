// Missing from the first commit; written from its only caller (ApiRequest): the HTTP method of a
// request.
package com.tuya.smart.common;

/**
 * HTTP method of a request, limited to GET and POST.
 */
public enum RequestMethod {
    GET, POST
}
