/*
 * Keeps one watermark preference per watermark type, stored as JSON on disk and held in memory. A
 * fetch goes through a per-type Cache. The Cache checks whether the file's path or modified time
 * has changed since its last read or write. If so, it reloads the file, or writes the held
 * preference to a new location that has no file yet. Each type's file is "<type>.json" in the
 * parent of the configured watermark cache directory, which is read again on every call. Caches,
 * file locations and the root directory are each created lazily under double-checked locking.
 */
package com.seldavex.pdf.sd.env;

import com.seldavex.common.util.Closer;
import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.core.StreamDocsCore;
import com.seldavex.pdf.sd.watermark.WatermarkType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WatermarkPreferenceService {
	
	@Autowired
	private ObjectMapper objectMapper;
	
	/**
	 * One Cache per type, never removed; its constructor loads or writes the file, so creating one
	 * touches disk.
	 */
	private Map<WatermarkType, Cache> preferencesCaches = new ConcurrentHashMap<>();
	
	/**
	 * Resolved file per type; an entry is reused only while its parent still matches the parent of
	 * the current cache directory.
	 */
	private Map<WatermarkType, File> locationCaches = new ConcurrentHashMap<>();
	
	private transient volatile String cacheRootDir;
	private transient File cacheRootDirPath;

	
	public WatermarkPreference fetchWatermarkByType(WatermarkType type) throws IOException {
		return getCache(type).getPreference();
	}
	
	public void removeCaches() {
		FileUtils.deleteChildren(new File(StreamdocsSettings.watermarkCacheDir()));
	}
	
	private Cache getCache(WatermarkType type) throws IOException {
		Cache cache = null;
		
		if (null != (cache = preferencesCaches.get(type)))
			return cache;
			
		synchronized(preferencesCaches) {
			// The second lookup inside the lock keeps two threads from building two Caches for one
			// type, and so from writing the default file twice.
			if (null != (cache = preferencesCaches.get(type)))
				return cache;
			
			preferencesCaches.put(type, cache = new Cache(type));
			
			return cache;
		}
	}
	
	private File getPreferenceFile(WatermarkType type) {
		File rootDir = cacheRootDir();
		
		File cached = null;
		if (null != (cached = locationCaches.get(type)) && Objects.equals(rootDir.getParent(), cached.getParent()))
			return cached;
		
		synchronized(locationCaches) {
			if (null != (cached = locationCaches.get(type)) && Objects.equals(rootDir.getParent(), cached.getParent()))
				return cached;
			
			// The file sits in the parent of the cache directory, outside the directory that
			// removeCaches clears; a setting of /data/sd/watermark gives /data/sd/T.json for a
			// type T.
			locationCaches.put(type, cached = new File(rootDir.getParent(), type + ".json"));
			
			return cached;
		}
	}
	
	/**
	 * Reads the setting on every call. When the path changes, the new directory is created and
	 * remembered for later calls. The path string is set last, so a thread that sees it also sees
	 * its File.
	 */
	private File cacheRootDir() {
		String tempCacheDirPath = StreamdocsSettings.watermarkCacheDir();
		
		if (null != cacheRootDir && tempCacheDirPath.equals(cacheRootDir))
			return cacheRootDirPath;
		
		synchronized(this) {
			if (null != cacheRootDir && tempCacheDirPath.equals(cacheRootDir))
				return cacheRootDirPath;
			
			cacheRootDirPath = new File(tempCacheDirPath);
			cacheRootDirPath.mkdirs();
			cacheRootDir = tempCacheDirPath;
		}
		
		return cacheRootDirPath;
	}

	public void update(WatermarkPreference preference) throws IOException {
		// Goes through getCache, so a type with no Cache yet first gets one, which may write a
		// default file, before the given preference overwrites it.
		getCache(preference.getType()).update(preference);
	}
	
	private class Cache {
		/**
		 * Reentrant, because getPreference holds it while calling update, which locks again.
		 */
		private final Lock lock = new ReentrantLock();
		
		private WatermarkPreference preference;
		
		private File last;
		/**
		 * Modified time of last, read when preference was stored; File.lastModified gives 0 for a
		 * missing file, so a deleted file counts as changed.
		 */
		private long lastModified;
		
		private Cache(WatermarkType type) throws IOException {
			final File preferenceFile = getPreferenceFile(type);
			
			if (preferenceFile.exists()) {
				last(load(preferenceFile), preferenceFile);
				
			} else {
				// No file yet: write a new preference with only the type set, so a Cache that is
				// built always has a preference, which getPreference and toString dereference.
				update(WatermarkPreference.create().setType(type), preferenceFile);
			}
		}
		
		private void update(WatermarkPreference preference) throws IOException {
			update(preference, getPreferenceFile(preference.getType()));
		}
		
		private void update(WatermarkPreference preference, File current) throws IOException {
			lock.lock();
			
			LoggerFactory.getLogger(StreamDocsCore.class).debug("Writing {}", current);
			
			Writer w = null;
			
			try {
				// opened inside the try, so a file that cannot be opened still releases the lock
				w = new OutputStreamWriter(new FileOutputStream(current, false), "UTF-8");

				objectMapper.writeValue(w, preference);
				
				last(preference, current);
				
			} finally {
				Closer.close(w);
				
				lock.unlock();
			}
		}
		
		private void last(WatermarkPreference preference, File current) {
			this.preference = preference;
			this.last = current;
			this.lastModified = current.lastModified();
			
			LoggerFactory.getLogger(StreamDocsCore.class).debug("Updated {}", this);
		}
		
		private WatermarkPreference load(File preferenceFile) throws IOException {
			LoggerFactory.getLogger(StreamDocsCore.class).debug("Loading WatermarkPreference from [{}]", preferenceFile);
			
			// Also stores the result in preference as a side effect.
			return this.preference = objectMapper.readValue(preferenceFile, WatermarkPreference.class);
		}
		
		private WatermarkPreference getPreference() throws IOException {
			// The path is resolved again each time, so a changed cache directory setting shows up
			// here as a different file.
			File current = getPreferenceFile(preference.getType());
			
			if (current.equals(last) && current.lastModified() == lastModified) {
				return preference;
			}
			
			lock.lock();
			try {
				if (current.equals(last) && current.lastModified() == lastModified) {
					return preference;
				}
				
				LoggerFactory.getLogger(StreamDocsCore.class).debug("Changed WatermarkPreference. [{}:{}] > [{}:{}]", last, lastModified, current, current.lastModified());
				
				if (current.exists()) {
					last(load(current), current);
				} else {
					// A new location (the cache dir setting changed) starts with the preference held here.
					update(preference, current);
				}
				
			} finally {
				lock.unlock();
			}
			
			return preference;
		}

		@Override
		public String toString() {
			return String.format("WatermarkPreferenceCache[type=%s, lastModified=%s, last=%s]", preference.getType(), lastModified, last);
		}
	}
}
