package com.seldavex.pdf.sd.user;

import com.seldavex.common.entity.UserTypes;
import com.seldavex.common.util.IdHandler;
import com.seldavex.pdf.sd.PdfResource;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Login account. Gson builds it from the seed file and the create body, so the field names are the
 * JSON keys. The password holds a BCrypt hash once stored.
 */
@Entity
@Table(name = "sd_user")
public class User implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "id", length = 23)
	private Long id;

	@Column(name = "user_id", unique = true, nullable = false)
	private String userId;

	@JsonIgnore
	@Column(name = "password", length = 128)
	private String password;

	@Column(name = "name")
	private String name;

	@Column(name = "email")
	private String email;

	@Enumerated(EnumType.STRING)
	@Column(name = "type", length = 32)
	private UserTypes type;

	@Column(name = "created_at")
	private Date createdAt;

	@Column(name = "updated_at")
	private Date updatedAt;

	// Owning side is PdfResource.owner (join table pdf_resource_owner).
	@JsonIgnore
	@OneToMany(mappedBy = "owner")
	private List<PdfResource> resources;

	/**
	 * Draws an id only when none is set, and stamps both dates.
	 */
	public void prePersist() {
		if (id == null) {
			id = IdHandler.getInstance().generateId();
		}
		if (createdAt == null) {
			createdAt = new Date();
		}
		updatedAt = createdAt;
	}

	/**
	 * Stores the BCrypt hash of the given plain text.
	 */
	public void plainPassword(String plain) {
		this.password = UserService.hashpw(plain);
	}

	/**
	 * The public fields, without the password.
	 */
	public Map<String, Object> toMapForOpen() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", id);
		map.put("userId", userId);
		map.put("name", name);
		map.put("email", email);
		map.put("type", type);
		map.put("createdAt", createdAt);
		map.put("updatedAt", updatedAt);
		return map;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public Date getCreatedAt() {
		return createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public List<PdfResource> getResources() {
		return resources;
	}
}
