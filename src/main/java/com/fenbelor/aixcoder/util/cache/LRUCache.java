/*
 * Bounded cache that keeps values in a HashMap and key recency in a deque, most recently put at
 * the head. put moves or inserts the key at the head and, when full, evicts the tail key from both
 * structures. get never refreshes recency; only put does.
 */
package com.fenbelor.aixcoder.util.cache;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class LRUCache<K, V> implements Cache<K, V> {

    /**
     * Maximum number of keys; eviction starts when the deque size equals it.
     */
    private final int CACHE_SIZE;
    /**
     * Keys from most recently put at the head to least recently put at the tail; each key appears
     * once.
     */
    private final Deque<K> doublyQueue;
    private final HashMap<K, V> map;

    public LRUCache(int CACHE_SIZE) {
        this.doublyQueue = new LinkedList<>();
        this.map = new HashMap<K, V>();
        this.CACHE_SIZE = CACHE_SIZE;
    }

    @Override
    public void put(K key, V v) {
        // Existing key: unlink it so the push below re-inserts it at the head without growing the
        // size; this removal scans the list linearly.
        if (map.containsKey(key)) {
            doublyQueue.remove(key);
        } else if (doublyQueue.size() == CACHE_SIZE) {
            K last = doublyQueue.removeLast();
            map.remove(last);
        }
        doublyQueue.push(key);
        map.put(key, v);
    }

    @Override
    public V get(K key) {
        return map.get(key);
    }

    public V remove(K key) {
        doublyQueue.remove(key);
        return map.remove(key);
    }

    /**
     * A stored null counts as missing, so the supplier runs again and put moves the key to the
     * head.
     */
    public V computeIfAbsent(K key, Supplier<V> vSupplier) {
        V v = get(key);
        if (v == null) {
            v = vSupplier.get();
            put(key, v);
        }
        return v;
    }

    @Override
    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public boolean containsValue(V value) {
        return map.containsValue(value);
    }

    /**
     * Scans in HashMap order, not recency order.
     */
    public Map.Entry<K, V> get1stMatchEntryByValue(V value) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (Objects.equals(entry.getValue(), value)) {
                return entry;
            }
        }
        return null;
    }

    public void removeIf(BiPredicate<K, V> predicate) {
        // Keys are collected first because removing from the map during its own forEach would
        // throw ConcurrentModificationException.
        List<K> deletionCandidates = new ArrayList<>();
        map.forEach((k, v) -> {
            if (predicate.test(k, v)) {
                deletionCandidates.add(k);
            }
        });
        deletionCandidates.forEach(e -> {
            doublyQueue.remove(e);
            map.remove(e);
        });
    }

    /**
     * Visits keys from least recently put to most recently put.
     */
    public void descendingForEach(BiConsumer<K, V> consumer) {
        Iterator<K> iterator = doublyQueue.descendingIterator();
        while (iterator.hasNext()) {
            K k = iterator.next();
            consumer.accept(k, map.get(k));
        }
    }

    public void unorderedForEachValue(Consumer<V> consumer) {
        map.values().forEach(consumer);
    }

    /**
     * 从最近使用到最久未使用遍历
     */
    public void forEach(BiConsumer<K, V> consumer) {
        for (K k : doublyQueue) {
            consumer.accept(k, map.get(k));
        }
    }

    /**
     * Visits from most recent and stops at the first false.
     */
    public void stoppableForEach(BiFunction<K, V, Boolean> consumer) {
        for (K k : doublyQueue) {
            if (!consumer.apply(k, map.get(k))) {
                return;
            }
        }
    }

    /**
     * Skips the first from keys in recency order, e.g. from 2 starts at the third most recent key.
     */
    public void stoppableForEach(BiFunction<K, V, Boolean> consumer, int from) {
        int i = -1;
        for (K k : doublyQueue) {
            i++;
            if (i < from) {
                continue;
            }
            if (!consumer.apply(k, map.get(k))) {
                return;
            }
        }
    }

    /**
     * Value of the most recently put key, or null when empty.
     */
    public V getFirst() {
        K k = doublyQueue.peek();
        if (k != null) {
            return map.get(k);
        }
        return null;
    }

    public int size() {
        return doublyQueue.size();
    }

}
