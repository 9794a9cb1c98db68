// Stand-in for the PDF engine maker's process library: keeps what a run was given.
package com.seldavex.process.module.support;

import com.seldavex.process.module.CommandLineStatus;
import com.seldavex.process.module.LocationProvideable;
import com.seldavex.process.module.PdfioCl;
import com.seldavex.process.module.PdfioClExecutorBackupListenable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the command line (command.txt, password masked, with the run's status) and the input resource of a
 * run to {@code <backup>/<yyyyMMdd>/<HHmmssSSS>-<target>-<task>/}, since the workspace is deleted right
 * after the run. Does nothing when the location is unset or cannot be had.
 */
public class PdfioClResourceBackup implements PdfioClExecutorBackupListenable {

	private static final Logger log = LoggerFactory.getLogger(PdfioClResourceBackup.class);

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd"),
			TIME = DateTimeFormatter.ofPattern("HHmmssSSS");

	private final LocationProvideable location;

	public PdfioClResourceBackup(LocationProvideable location) {
		this.location = location;
	}

	@Override
	public void listen(PdfioCl cl, CommandLineStatus status) {
		final File root;
		try {
			root = location.provide();
		} catch (RuntimeException e) {
			return; // no backup location configured
		}
		if (null == root) {
			return;
		}
		final LocalDateTime now = LocalDateTime.now();
		final File dir = new File(root, now.format(DAY) + File.separator + now.format(TIME) + "-" + cl.getTarget() + "-" + cl.getTask());
		try {
			Files.createDirectories(dir.toPath());
			Files.write(new File(dir, "command.txt").toPath(),
					(cl + System.lineSeparator() + status + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
			final File resource = cl.getInputResource();
			if (null != resource && resource.isFile()) {
				Files.copy(resource.toPath(), new File(dir, resource.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			log.warn("Cannot back up {} to {}: {}", cl, dir, e.toString());
		}
	}
}
