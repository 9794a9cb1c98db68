package com.seldavex.pdf.sd.user;

import com.seldavex.common.entity.UserTypes;

/**
 * JSON body of a user update. A null or empty field leaves the stored value unchanged.
 */
public class UserUpdateDto {
	private String name;
	private String password;
	private String email;
	private UserTypes type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public UserTypes getType() {
		return type;
	}

	public void setType(UserTypes type) {
		this.type = type;
	}
}
