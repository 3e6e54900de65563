// Stand-in for the IntelliJ Platform API: an object carrying user data by Key (kept in a weak side table by default).
package com.intellij.openapi.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public interface UserDataHolder {
    /**
     * The platform declares these methods abstract, without this shared table.
     */
    Map<Object, Map<Key<?>, Object>> DATA = Collections.synchronizedMap(new WeakHashMap<>());

    @SuppressWarnings("unchecked")
    default <T> T getUserData(Key<T> key) {
        Map<Key<?>, Object> map = DATA.get(this);
        return map == null ? null : (T) map.get(key);
    }

    default <T> void putUserData(Key<T> key, T value) {
        synchronized (DATA) {
            Map<Key<?>, Object> map = DATA.computeIfAbsent(this, k -> new HashMap<>());
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        }
    }
}
