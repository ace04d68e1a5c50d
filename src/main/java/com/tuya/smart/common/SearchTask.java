// Missing from the first commit; written from its caller (GatewayRouterMultiAutoConnect): a search
// that is started once and ended by onDestroy.
package com.tuya.smart.common;

/**
 * A search driven by two calls: startSearch begins it and onDestroy ends it.
 */
public interface SearchTask {

    void startSearch();

    void onDestroy();
}
