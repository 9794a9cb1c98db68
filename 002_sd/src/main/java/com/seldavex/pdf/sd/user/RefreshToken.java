/*
 * Holds one row per refresh token with its expiry, stored together with an access token that can
 * be replaced on its own through setAccessToken.
 */
package com.seldavex.pdf.sd.user;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A refresh token paired with the access token it was last issued with.
 */
@Entity
@Table(name = "sd_refresh_token")
public class RefreshToken {
	@Id
	@Column(name = "id", length = 23)
	private Long id;

	@Column(name = "refresh_token", length = 4000)
	private String refreshToken;

	@Column(name = "access_token", length = 4000)
	private String accessToken;

	@Column(name = "expiration_date")
	private Date expirationDate;

	/**
	 * JPA needs this no-argument constructor to build instances when loading rows.
	 */
	RefreshToken() {
	}

	/**
	 * The caller supplies the id, since the field carries no generation strategy.
	 */
	RefreshToken(Long id, String refreshToken, String accessToken, Date expirationDate) {
		this.id = id;
		this.refreshToken = refreshToken;
		this.accessToken = accessToken;
		this.expirationDate = expirationDate;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * The access token is the only field with a setter, so the refresh token and its expiry stay
	 * fixed after construction.
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}
}
