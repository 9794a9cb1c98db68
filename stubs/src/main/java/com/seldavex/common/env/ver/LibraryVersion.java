package com.seldavex.common.env.ver;

import com.seldavex.common.env.VersionSuppliable;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.LoggerFactory;

/**
 * The version an external program reports: runs the command (e.g. "prog --version") on the
 * executor and takes its trimmed standard output. The first answer is kept.
 */
public class LibraryVersion implements VersionSuppliable {

	private static final long TIMEOUT_SECONDS = 30;

	private String[] commands;
	private ExecutorService exec;
	private volatile String version;

	public void setCommands(String[] commands) {
		this.commands = commands;
	}

	public void setExec(ExecutorService exec) {
		this.exec = exec;
	}

	@Override
	public String getVersion() {
		if (version == null) {
			try {
				Future<String> future = exec.submit(() -> {
					Process process = new ProcessBuilder(commands).redirectErrorStream(true).start();
					try (InputStream in = process.getInputStream()) {
						String out = IOUtils.toString(in, StandardCharsets.UTF_8).trim();
						process.waitFor();
						return out;
					} finally {
						process.destroy();
					}
				});
				version = future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
			} catch (Exception e) {
				LoggerFactory.getLogger(LibraryVersion.class).warn("Failed to run {}", String.join(" ", commands), e);
			}
		}
		return version;
	}

	@Override
	public String toString() {
		return String.valueOf(getVersion());
	}
}
