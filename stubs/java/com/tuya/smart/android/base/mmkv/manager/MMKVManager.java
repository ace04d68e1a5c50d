// Stand-in for the Tuya SDK's MMKVManager (a named key/value store; not served by any registry),
// over SharedPreferences of that name; only the members the in-repo com.tuya files call.
package com.tuya.smart.android.base.mmkv.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class MMKVManager {
    private final SharedPreferences preferences;

    public MMKVManager(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A copy of the stored set (a HashSet), or the default when none is stored. */
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        Set<String> value = preferences.getStringSet(key, null);
        return value == null ? defaultValue : new HashSet<>(value);
    }

    public void putStringSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
