package com.seldavex.pdf.sd.restapi;

/**
 * Document options of an upload, on top of the permission options. Bound from multipart fields or
 * built by Gson from a JSON body, so the field names are the parameter and JSON keys.
 */
public abstract class UploadForm extends UploadDocAuth {
	private String name;
	private String category;
	private String password;
	private String externalId;
	private String description;
	private String docName;
	private String lifespan;
	private Long expiredAt;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public String getLifespan() {
		return lifespan;
	}

	public void setLifespan(String lifespan) {
		this.lifespan = lifespan;
	}

	public Long getExpiredAt() {
		return expiredAt;
	}

	public void setExpiredAt(Long expiredAt) {
		this.expiredAt = expiredAt;
	}
}
