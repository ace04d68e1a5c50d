// Missing from the first commit; written from its only caller (GwActivatorFactory.newSearcher): a
// gateway searcher. No in-repo file calls a member of ITuyaGwSearcher, so it has none.
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.api.ITuyaGwSearcher;

/**
 * Adds no fields or methods and holds no state. Because the class is concrete, ITuyaGwSearcher can
 * leave no abstract method for it to implement.
 */
public class GwSearcher implements ITuyaGwSearcher {
}
