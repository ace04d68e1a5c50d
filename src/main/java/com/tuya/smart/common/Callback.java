// Missing from the first commit; written from its only caller (ApiRequest), which only holds it:
// the listener of a request.
package com.tuya.smart.common;

public interface Callback {
}
