/*
 * JPA entity for the pdf_orphan_resource table. It records where a PDF resource's file and cache
 * directory were when it was orphaned, along with its id, version and the time of recording.
 * getResourceFile and getCacheDir turn the stored paths back into File objects.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.util.IdHandler;
import com.seldavex.common.util.ReflectionUtils;
import com.seldavex.pdf.sd.PdfResource;

import java.io.File;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pdf_orphan_resource")
public class OrphanResource {

	@Id
	@Column(name = "id")
	private Long id;

	@Column(name = "orphaned_at")
	private Date date;

	@Column(name = "resource_id")
	private Long resourceId;

	@Column(name = "version_no")
	private int versionNo;

	@Column(name = "resource_path")
	private String resourcePath;

	@Column(name = "cache_path")
	private String cachePath;

	/**
	 * JPA needs a no-argument constructor. An instance built here has no id until one is set.
	 */
	public OrphanResource() {
		// default constructor
	}

	public OrphanResource(PdfResource originResource) {
		// The id comes from the IdHandler singleton, not from the database.
		this.id = IdHandler.getInstance().generateId();
		this.setOriginResource(originResource);
	}

	public void setOriginResource(PdfResource originResource) {
		this.setResourceId(originResource.getId());
		// The recorded date is the current time, and the cache path is stored in absolute form.
		this.setDate(new Date());
		this.setVersionNo(originResource.getVersion());
		this.setResourcePath(originResource.resourcePath());
		this.setCachePath(originResource.cacheDir(false).getAbsolutePath());
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getResourceId() {
		return resourceId;
	}

	public void setResourceId(Long resourceId) {
		this.resourceId = resourceId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getVersionNo() {
		return versionNo;
	}

	public void setVersionNo(int versionNo) {
		this.versionNo = versionNo;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	/**
	 * new File throws NullPointerException when the path field is null, as on a fresh instance.
	 */
	public File getResourceFile() {
		return new File(this.resourcePath);
	}

	public File getCacheDir() {
		return new File(this.cachePath);
	}

	@Override
	public String toString() {
		return ReflectionUtils.describeInstance(this);
	}
}
