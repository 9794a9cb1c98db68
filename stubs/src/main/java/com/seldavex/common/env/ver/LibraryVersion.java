// Stand-in for the maker's common library: the version an external program reports.
package com.seldavex.common.env.ver;

import com.seldavex.common.env.VersionSuppliable;

import java.util.concurrent.ExecutorService;

/**
 * The version an external program reports when run with the commands (e.g. "prog --version") on the executor.
 */
public class LibraryVersion implements VersionSuppliable {

	private String[] commands;
	private ExecutorService exec;

	public void setCommands(String[] commands) {
		this.commands = commands;
	}

	public void setExec(ExecutorService exec) {
		this.exec = exec;
	}
}
