/*
 * Gives the cache directory for a document id by turning the id's time bits into a dated path
 * under the configured cache root. Up to 90 such paths are memoized in one lazily created global
 * instance.
 */
package com.seldavex.pdf.sd.common.util;

import com.seldavex.common.util.IdHandler;
import com.seldavex.pdf.sd.core.util.SdConfigCaches;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SdCaches {
    private static SdCaches global;
    private final CacheKeyMap<Long, File> cacheDir;

    public static SdCaches global() {
        if (null != global) {
            return global;
        }
        synchronized (SdCaches.class) {
            if (null != global) {
                return global;
            }
            global = new SdCaches();
        }
        return global;
    }

    private SdCaches() {
        cacheDir = new CacheKeyMap<>(90, new PathFromStreamdocId());
    }

    /**
     * Ids with the same extracted time bits share one cache entry and one directory.
     */
    public File getCacheDir(Long streamdocsId) {
        return cacheDir.getIfAbsent(IdHandler.getInstance().extractTimeBits(streamdocsId));
    }

    // Maps the time bits of a document id to a yyyy/MM/dd directory under the cache root.
    private static class PathFromStreamdocId implements CacheMap.Supplier<Long, File> {
        @Override
        public File supply(Long key) {
            return new File(SdConfigCaches.global().cacheRootDir(),
                    new SimpleDateFormat("yyyy/MM/dd").format(new Date(key)));
        }
    }

}
