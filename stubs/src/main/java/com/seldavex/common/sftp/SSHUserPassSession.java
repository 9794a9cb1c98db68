// Stand-in for the maker's common library: an SSH session signed in with a password (JSch).
package com.seldavex.common.sftp;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * Host, port, account and password of a remote host (SSH or FTP). Port -1 means the protocol's
 * default; encoding is the file name encoding, null for the default.
 */
public class SSHUserPassSession implements SSHSessionCreatable {

	private String host;
	private int port = -1;
	private String encoding;
	private String userName;
	private String password;

	public SSHUserPassSession() {
	}

	public SSHUserPassSession(String host, Integer port, String userName, String password) {
		this.host = host;
		this.port = null == port ? -1 : port;
		this.userName = userName;
		this.password = password;
	}

	@Override
	public Session createSession() throws JSchException {
		Session session = new JSch().getSession(userName, host, port < 1 ? DEFAULT_PORT : port);
		if (null != password) session.setPassword(password);
		return session;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
