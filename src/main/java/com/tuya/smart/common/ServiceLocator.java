// Missing from the first commit; written from its callers: the registry the com.tuya classes ask
// for optional services (reporter, device, home, geofence ...). getService gives null while
// nothing is registered under that type, which every caller checks.
package com.tuya.smart.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of service instances keyed by their Class, held in a ConcurrentHashMap
 * that all threads share.
 */
public final class ServiceLocator {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceLocator() {
    }

    public static <T> void register(Class<T> type, T service) {
        // Registering the same type again replaces the earlier service; a null type or service
        // throws, because ConcurrentHashMap allows no nulls.
        SERVICES.put(type, service);
    }

    public static <T> T getService(Class<T> type) {
        // type.cast checks the stored object against the type and passes null through unchanged.
        return type.cast(SERVICES.get(type));
    }
}
