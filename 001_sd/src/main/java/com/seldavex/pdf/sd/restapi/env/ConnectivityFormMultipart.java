package com.seldavex.pdf.sd.restapi.env;

import org.springframework.web.multipart.MultipartFile;

/**
 * Multipart form of a connectivity. authtype is "account", "cert" or "none"; certfile is the
 * uploaded key file.
 */
public class ConnectivityFormMultipart {
	private String alias;
	private String hostname;
	private Integer port;
	private String authtype;
	private String user;
	private String password;
	private MultipartFile certfile;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getAuthtype() {
		return authtype;
	}

	public void setAuthtype(String authtype) {
		this.authtype = authtype;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public MultipartFile getCertfile() {
		return certfile;
	}

	public void setCertfile(MultipartFile certfile) {
		this.certfile = certfile;
	}
}
