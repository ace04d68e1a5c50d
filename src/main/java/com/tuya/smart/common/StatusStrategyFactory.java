// Missing from the first commit; written from its caller (StandardDataConverter): the status
// strategies by the strategy code a product's standard schema names. The codes and their
// conversions are the vendor cloud's and appear nowhere in the repo, so none is built in: a module
// that knows one registers it, and an unregistered code gives null.
package com.tuya.smart.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static process-wide registry of IStatusStrategy objects keyed by strategy code in a
 * ConcurrentHashMap; modules register strategies and converters fetch them by code.
 */
public final class StatusStrategyFactory {
    private static final Map<String, IStatusStrategy> STRATEGIES = new ConcurrentHashMap<>();

    private StatusStrategyFactory() {
    }

    public static void register(String strategyCode, IStatusStrategy strategy) {
        // A later registration under the same code replaces the earlier one; a null code or
        // strategy throws.
        STRATEGIES.put(strategyCode, strategy);
    }

    public static IStatusStrategy getStrategy(String strategyCode) {
        // A null code returns null without touching the map, which rejects null keys.
        return strategyCode == null ? null : STRATEGIES.get(strategyCode);
    }
}
