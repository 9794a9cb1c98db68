package com.seldavex.pdf.sd.acroform;

import com.seldavex.pdf.sd.user.User;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A named form calculation script, optionally owned by a user. Scripts without a user are shared.
 */
@Entity
@Table(name = "sd_calculation_script")
public class CalculationScript {
	@Id
	@Column(name = "id", length = 23)
	private Long id;

	@Column(name = "name", length = 1024)
	private String name;

	@Column(name = "description", length = 2000)
	private String description;

	@Lob
	@Column(name = "body")
	private String body;

	@Column(name = "created_at")
	private Date createdAt;

	@Column(name = "modified_at")
	private Date modifiedAt;

	// The field name "user" is relied on by the "user.id" criteria and the controller's Gson exclusion.
	@ManyToOne
	@JoinColumn(name = "user_id")
	private User user;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
