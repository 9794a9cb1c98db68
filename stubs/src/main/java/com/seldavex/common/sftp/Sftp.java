// Stand-in for the maker's common library: fetches a file over SFTP (JSch).
package com.seldavex.common.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.nio.charset.Charset;

/**
 * SFTP client: sessionCreator(..).open().localPath(..).remotePath(..).get() downloads one file,
 * close() releases the connection.
 */
public class Sftp {

	private static final int TIMEOUT_MILLIS = 30 * 1000;

	private SSHSessionCreatable sessionCreator;
	private Session session;
	private ChannelSftp channel;
	private String localPath;
	private String remotePath;

	public Sftp sessionCreator(SSHSessionCreatable sessionCreator) {
		this.sessionCreator = sessionCreator;
		return this;
	}

	public Sftp open() throws JSchException {
		session = sessionCreator.createSession();
		// Host keys are not checked against known_hosts: hosts are the ones the configuration names.
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect(TIMEOUT_MILLIS);
		channel = (ChannelSftp) session.openChannel("sftp");
		channel.connect(TIMEOUT_MILLIS);
		if (sessionCreator instanceof SSHUserPassSession && null != ((SSHUserPassSession) sessionCreator).getEncoding()) {
			channel.setFilenameEncoding(Charset.forName(((SSHUserPassSession) sessionCreator).getEncoding()));
		}
		return this;
	}

	public Sftp localPath(String localPath) {
		this.localPath = localPath;
		return this;
	}

	public Sftp remotePath(String remotePath) {
		this.remotePath = remotePath;
		return this;
	}

	public void get() throws SftpException {
		channel.get(remotePath, localPath);
	}

	public void close() {
		if (null != channel) channel.disconnect();
		if (null != session) session.disconnect();
		channel = null;
		session = null;
	}
}
