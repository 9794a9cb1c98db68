/*
 * Provides a LinkedHashMap in insertion order that caps its size and fills a missing entry through
 * a supplier while holding a lock.
 */
package com.seldavex.pdf.sd.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Size-bounded map that drops its oldest entries and computes missing values on demand.
 */
public class CacheMap<S, K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
    private final Lock lock;
    private final int limit;
    private final Supplier<S, V> supplier;
    private final Supplier<S, K> keySupplier;

    public CacheMap(int limit, Supplier<S, K> keySupplier, Supplier<S, V> supplier) {
        // The initial capacity is a quarter of the limit, truncated, so a limit of 90 gives 22;
        // the map grows past it as needed.
        super((int) (limit * 0.25));
        this.supplier = supplier;
        this.keySupplier = keySupplier;
        this.lock = new ReentrantLock();
        this.limit = limit;
    }

    /**
     * The key is derived outside the lock. A null stored value counts as a miss and is computed
     * again.
     */
    public V getIfAbsent(S source) {
        K suppliedKey = keySupplier.supply(source);
        V v;
        lock.lock();
        try {
            if (null != (v = get(suppliedKey))) {
                return v;
            }

            put(suppliedKey, v = supplier.supply(source));
            return v;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called after each put. Once size exceeds limit, the oldest inserted entry is removed, so
     * with limit 90 the 91st key evicts the first.
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return limit < size();
    }

    public static interface Supplier<K, V> {
        V supply(K source);
    }
}
