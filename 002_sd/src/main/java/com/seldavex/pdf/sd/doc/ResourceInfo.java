/*
 * Carries the input for registering an external document: a fixed location, given name and ids,
 * plus settings that can be changed later. Permission flags are Boolean, so null means the flag
 * was not given. getPdfAuth copies only the given flags onto a new PdfAuth.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.pdf.sd.PdfAuth;

public class ResourceInfo {
	private final String location;
	private String externalId;
	private final String givenName;
	/**
	 * Ids passed through to the resource fetcher; the varargs array is stored as given, and
	 * calling with no ids stores an empty array.
	 */
	private final Long[] ids;
	private String category;
	private String password;
	private String lifespan;
	private Long expiredAt;
	private String description;
	private String docName;
	/**
	 * These five flags stay null until set. Their setters take a primitive boolean, so a flag
	 * cannot be set back to null.
	 */
	private Boolean save;
	private Boolean download;
	private Boolean print;
	private Boolean annots;
	private Boolean form;
	
	public ResourceInfo(String location, String externalId, String givenName, Long... ids) {
		this.location = location;
		this.externalId = externalId;
		this.givenName = givenName;
		this.ids = ids;
	}

	public String getLocation() {
		return location;
	}

	public String getGivenName() {
		return givenName;
	}

	public Long[] getIds() {
		return ids;
	}

	public ResourceInfo setCategory(String category) {
		this.category = category;
		return this;
	}

	public ResourceInfo setPassword(String password) {
		this.password = password;
		return this;
	}

	public String getCategory() {
		return category;
	}
	
	public String getPassword() {
		return password;
	}
	
	public ResourceInfo setExternalId(String externalId) {
		this.externalId = externalId;
		return this;
	}

	public String getExternalId() {
		return externalId;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public String getDocName() {
		return docName;
	}

	public Boolean getSave() {
		return save;
	}

	public void setSave(boolean save) {
		this.save = save;
	}

	public Boolean getDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

	public Boolean getPrint() {
		return print;
	}

	public void setPrint(boolean print) {
		this.print = print;
	}

	public Boolean getAnnots() {
		return annots;
	}

	public void setAnnots(boolean annots) {
		this.annots = annots;
	}

	public Boolean getForm() {
		return form;
	}

	public void setForm(boolean form) {
		this.form = form;
	}

	/**
	 * Only non-null flags are applied, so PdfAuth keeps its own defaults for the rest. For
	 * example, save=false with every other flag null calls only setSave(false).
	 */
	public PdfAuth getPdfAuth() {
		PdfAuth auth = new PdfAuth();

		if(null != getSave()) {
			auth.setSave(getSave());
		}
		if(null != getDownload()) {
			auth.setDownload(getDownload());
		}
		if(null != getPrint()) {
			auth.setPrint(getPrint());
		}
		if(null != getAnnots()) {
			auth.setAnnots(getAnnots());
		}
		if(null != getForm()) {
			auth.setForm(getForm());
		}
		return auth;
	}
}
