/*
 * Fixed-capacity key/value cache with a static registry of named caches. Keys are queued in
 * insertion order, and once the queue is full every put first evicts the oldest key. A capacity of
 * 0 makes the queue constructor throw IllegalArgumentException.
 */
package com.fenbelor.aixcoder.core;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class LdCache {

    static final HashMap<String, LdCache> caches = new HashMap<String, LdCache>();
    final LinkedBlockingQueue<String> queue;
    final HashMap<String, Object> map;
    int size = 0;

    public LdCache(int size) {
        this.size = size;
        this.queue = new LinkedBlockingQueue<String>(this.size);
        this.map = new HashMap<String, Object>(this.size);
    }

    public static LdCache getCache(String key) {
        return caches.get(key);
    }

    public static void createCache(String key, LdCache cache) {
        caches.put(key, cache);
    }

    /**
     * 添加缓存，如果大于容量体积时，会自动删除前面最早加入的元素
     */
    public void put(String key, Object value) throws InterruptedException {
        // Eviction happens even when the key is already present. Example: capacity 2 holding a, b:
        // putting a evicts a, re-queues it, and leaves the order b, a. Below capacity, re-putting
        // a key only replaces its value.
        if (queue.size() == size) {
            map.remove(queue.poll());
        }
        if (!map.containsKey(key)) {
            queue.put(key);
        }
        map.put(key, value);
    }

    public Object get(String key) {
        return map.get(key);
    }

    public int size() {
        return queue.size();
    }

    public HashMap<String, Object> getMap() {
        return this.map;
    }

    public void clear() {
        synchronized (this.queue) {

            this.queue.clear();
        }
        synchronized (this.map) {
            this.map.clear();
        }
    }
}
