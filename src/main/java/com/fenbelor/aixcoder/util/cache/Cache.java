/*
 * Key-value cache contract; containsKey tells absent keys from stored nulls.
 */
package com.fenbelor.aixcoder.util.cache;

public interface Cache<K, V> {
    void put(K k, V v);

    V get(K k);

    /**
     * 因为get可能返回null，所以需要判断是否存在
     */
    boolean containsKey(K k);
}
