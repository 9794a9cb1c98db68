// Stand-in for the maker's common library: the user name and password of a URI.
package com.seldavex.common.net.uri;

/**
 * The user part of a URI authority: name and optional password.
 */
public class UserInfo {

	private final String name;
	private final String password;

	public UserInfo(String name, String password) {
		this.name = name;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}
}
