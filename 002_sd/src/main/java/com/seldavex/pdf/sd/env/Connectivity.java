package com.seldavex.pdf.sd.env;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A named remote endpoint (SSH/FTP) and how to log in to it. The field names are the keys of the
 * config/connectivities*.json entries. The type is "account", "cert" or "none"; user is the login
 * name on the remote host.
 */
@Entity
@Table(name = "sd_connectivity")
public class Connectivity {
	@Id
	@Column(name = "id", length = 23)
	private Long id;

	@Column(name = "alias", unique = true, nullable = false)
	private String alias;

	@Column(name = "hostname", length = 1024)
	private String hostname;

	@Column(name = "port")
	private Integer port;

	@Column(name = "type", length = 16)
	private String type;

	@Column(name = "n_user")
	private String user;

	@Column(name = "password", length = 1024)
	private String password;

	@Column(name = "cert_location", length = 4000)
	private String certLocation;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public String getCertLocation() {
		return certLocation;
	}

	public void setCertLocation(String certLocation) {
		this.certLocation = certLocation;
	}
}
