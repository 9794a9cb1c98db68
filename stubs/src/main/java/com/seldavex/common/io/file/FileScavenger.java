// Stand-in for the maker's common library: deletes later what could not be deleted at once.
package com.seldavex.common.io.file;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.LoggerFactory;

/**
 * Deletes files and directory trees that could not be deleted at once: a daemon thread retries
 * every queued path once a minute until it is gone; {@link #shutdown()} tries once more.
 */
public final class FileScavenger {

	private static final long INTERVAL_SECONDS = 60;
	private static final FileScavenger INSTANCE = new FileScavenger();

	private final Set<File> queue = ConcurrentHashMap.newKeySet();
	private ScheduledExecutorService executor;

	private FileScavenger() {
	}

	public static FileScavenger getInstance() {
		return INSTANCE;
	}

	/**
	 * Queues the file or directory for deletion.
	 */
	public void clean(File fileOrDir) {
		if (fileOrDir == null)
			return;
		queue.add(fileOrDir.getAbsoluteFile());
		synchronized (this) {
			if (executor == null) {
				executor = Executors.newSingleThreadScheduledExecutor(r -> {
					Thread t = new Thread(r, "file-scavenger");
					t.setDaemon(true);
					return t;
				});
				executor.scheduleWithFixedDelay(this::sweep, INTERVAL_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
			}
		}
	}

	private void sweep() {
		for (Iterator<File> it = queue.iterator(); it.hasNext();) {
			File file = it.next();
			if (FileUtils.deleteQuietly(file) || !file.exists())
				it.remove();
			else
				LoggerFactory.getLogger(FileScavenger.class).debug("Still cannot delete {}", file);
		}
	}

	/**
	 * Stops the retry thread and makes a last attempt on what is still queued.
	 */
	public synchronized void shutdown() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		sweep();
	}
}
