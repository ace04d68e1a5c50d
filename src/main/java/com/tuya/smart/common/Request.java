// Missing from the first commit; written from its only caller (ApiRequest.build).
package com.tuya.smart.common;

/**
 * Empty marker type for built requests; RequestImpl implements it.
 */
public interface Request {
}
