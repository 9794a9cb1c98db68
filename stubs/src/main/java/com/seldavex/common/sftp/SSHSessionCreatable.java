// Stand-in for the maker's common library: opens an SSH session.
package com.seldavex.common.sftp;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * Login details of an SSH host that can open a not yet connected JSch session.
 */
public interface SSHSessionCreatable {

	/** Port used when none is given (-1). */
	int DEFAULT_PORT = 22;

	Session createSession() throws JSchException;
}
