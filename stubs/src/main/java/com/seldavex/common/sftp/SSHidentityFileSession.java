// Stand-in for the maker's common library: an SSH session signed in with a key file (JSch).
package com.seldavex.common.sftp;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * Public-key login to an SSH host with a private key file and an optional passphrase.
 */
public class SSHidentityFileSession implements SSHSessionCreatable {

	private final String host;
	private final int port;
	private final String identityFilePath;
	private String username;
	private String passphrase;

	public SSHidentityFileSession(String host, int port, String identityFilePath) {
		this.host = host;
		this.port = port;
		this.identityFilePath = identityFilePath;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPasspharse(String passphrase) {
		this.passphrase = passphrase;
	}

	@Override
	public Session createSession() throws JSchException {
		JSch jsch = new JSch();
		jsch.addIdentity(identityFilePath, null == passphrase || passphrase.isEmpty() ? null : passphrase);
		return jsch.getSession(username, host, port < 1 ? DEFAULT_PORT : port);
	}
}
