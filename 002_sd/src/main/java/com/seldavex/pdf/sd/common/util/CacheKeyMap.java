package com.seldavex.pdf.sd.common.util;

/**
 * {@link CacheMap} whose source object is used as the key itself.
 */
public class CacheKeyMap<K, V> extends CacheMap<K, K, V> {
    private static final long serialVersionUID = 1L;

    /**
     * The key supplier returns the source unchanged, so the source itself is the map key.
     */
    public CacheKeyMap(int limit, Supplier<K, V> supplier) {
        super(limit, new Supplier<K, K>() {
            @Override
            public K supply(K key) {
                return key;
            }
        }, supplier);
    }
}
