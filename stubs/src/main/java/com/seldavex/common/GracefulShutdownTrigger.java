package com.seldavex.common;

import com.seldavex.common.io.file.FileScavenger;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.slf4j.LoggerFactory;

/**
 * Stops the library's background work when the application shuts down: the file scavenger and
 * whatever other parts registered a stop task (run in reverse order of registration).
 */
public final class GracefulShutdownTrigger {

	private static final GracefulShutdownTrigger INSTANCE = new GracefulShutdownTrigger();

	private final Deque<Runnable> tasks = new ConcurrentLinkedDeque<>();

	private GracefulShutdownTrigger() {
	}

	public static GracefulShutdownTrigger getInstance() {
		return INSTANCE;
	}

	public void register(Runnable task) {
		tasks.addFirst(task);
	}

	public void shutdown() {
		for (Runnable task; (task = tasks.pollFirst()) != null;) {
			try {
				task.run();
			} catch (RuntimeException e) {
				LoggerFactory.getLogger(GracefulShutdownTrigger.class).warn("Shutdown task failed", e);
			}
		}
		FileScavenger.getInstance().shutdown();
	}
}
