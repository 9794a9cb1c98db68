/*
 * Holds process-wide ConfigCache instances for the cache root directory and the default timeout,
 * reached through the lazily created global() instance; each accessor rereads configuration and
 * reconverts only when the raw value changes.
 */
package com.seldavex.pdf.sd.core.util;

import com.seldavex.common.lang.Convertable;
import com.seldavex.common.util.Period;

import java.io.File;

public final class SdConfigCaches {
	
	private static SdConfigCaches global;
	
	private final ConfigCache<File> cacheRootDir = new ConfigCache<File>("com.seldavex.pdf.cache.root.dir", new Convertable<String, File>() {
		@Override
		public File convert(String from) {
			File file = new File(from);
			return file.isAbsolute() ? file : file.getAbsoluteFile();
		}
	});
	private final ConfigCache<Integer> timeout = new ConfigCache<Integer>("com.seldavex.pdf.pdfv.default.timeout.period", "30m", new Convertable<String, Integer>() {
		@Override public Integer convert(String from) {
			// The period's milliseconds are divided by 1000 and cast to int, so a period of
			// 1,800,000 ms gives 1800.
			return (int) (Period.of(from).timeMillis()/ 1000);
		}
	});
	
	public static SdConfigCaches global() {
		if(null != global){
			return global;
		}
		synchronized(SdConfigCaches.class) {
			if(null != global){
				return global;
			}
			global = new SdConfigCaches();
		}
		return global;
	}
	
	private SdConfigCaches() {
	}
	
	public File cacheRootDir() {
		return cacheRootDir.get();
	}
	
	public int timeout() {
		return timeout.get().intValue();
	}
	
}
