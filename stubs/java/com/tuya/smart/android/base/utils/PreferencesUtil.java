// Stand-in for the Tuya SDK's PreferencesUtil (its key/value settings; not served by any
// registry). The callers give it no Context, so the values live in memory for the process.
// Only the members the in-repo com.tuya files call.
package com.tuya.smart.android.base.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PreferencesUtil {
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    private PreferencesUtil() {
    }

    public static void set(String key, Set<String> value) {
        VALUES.put(key, new HashSet<>(value));
    }

    public static void set(String key, long value) {
        VALUES.put(key, value);
    }

    public static void set(String key, boolean value) {
        VALUES.put(key, value);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        Object value = VALUES.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /** A copy of the stored set; an empty set when none is stored. */
    @SuppressWarnings("unchecked")
    public static HashSet<String> getStringSet(String key) {
        Object value = VALUES.get(key);
        return value instanceof Set ? new HashSet<>((Set<String>) value) : new HashSet<String>();
    }

    public static long getLong(String key) {
        Object value = VALUES.get(key);
        return value instanceof Long ? (Long) value : 0L;
    }
}
