// Stand-in for the maker's common library: the host, port and user of a URI's authority.
package com.seldavex.common.net.uri;

/**
 * Parses a URI authority "[user[:password]@]host[:port]"; the host may be a bracketed IPv6
 * address.
 */
public class UriAuthrity {

	private String hostname;
	private Integer port;
	private UserInfo userInfo;

	public UriAuthrity authority(String authority) {
		hostname = null;
		port = null;
		userInfo = null;
		if (authority == null)
			return this;

		String hostPort = authority;
		int at = authority.lastIndexOf('@');
		if (at >= 0) {
			String info = authority.substring(0, at);
			int colon = info.indexOf(':');
			userInfo = colon < 0 ? new UserInfo(info, null) : new UserInfo(info.substring(0, colon), info.substring(colon + 1));
			hostPort = authority.substring(at + 1);
		}

		int colon = hostPort.lastIndexOf(':');
		if (colon >= 0 && hostPort.indexOf(']', colon) < 0 && (hostPort.startsWith("[") || hostPort.indexOf(':') == colon)) {
			String p = hostPort.substring(colon + 1);
			port = p.matches("\\d{1,5}") ? Integer.valueOf(p) : null;
			hostPort = hostPort.substring(0, colon);
		}
		hostname = hostPort;
		return this;
	}

	public String getHostname() {
		return hostname;
	}

	/**
	 * The port, or null when there is none.
	 */
	public Integer getPort() {
		return port;
	}

	/**
	 * The user part, or null when there is none.
	 */
	public UserInfo getUserInfo() {
		return userInfo;
	}
}
