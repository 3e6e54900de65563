/*
 * Lazily attaches one cache per key to an IntelliJ UserDataHolder.
 */
package com.fenbelor.aixcoder.util.cache;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;

import java.util.function.Supplier;

public class CacheUtils {

    /**
     * Returns the cache already stored under key; otherwise builds one with supplier, stores it on
     * the holder and returns it, so later calls reuse that instance.
     */
    public static <K, V> Cache<K, V> lru(UserDataHolder holder, Key<Cache<K, V>> key, Supplier<Cache<K, V>> supplier) {
        Cache<K, V> userData = holder.getUserData(key);
        if (userData == null) {
            userData = supplier.get();
            holder.putUserData(key, userData);
        }
        return userData;
    }

}
