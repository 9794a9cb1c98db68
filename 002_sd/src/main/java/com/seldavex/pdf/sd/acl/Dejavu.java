/*
 * Dejavu is a persistent record of one client visit: referer, user agent and client host, plus a
 * creation time, a lifespan in milliseconds and a deletion time derived from the two.
 * calculateDeletedAt reads createdAt, so createdAt has to be set before it is called, as
 * DejavuService.create does. Equality and hashing use only the client host and the user agent.
 */
package com.seldavex.pdf.sd.acl;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * Dejavu entity
 *
 */
@Entity
@Table(name = "Dejavu")
public class Dejavu {
	/**
	 * 3600000 ms is 60 * 60 * 1000, one hour. The longer spans below are built from it.
	 */
	public static final long LIFESPAN_AN_HOUR = 3600000L;
	public static final long LIFESPAN_A_DAY = LIFESPAN_AN_HOUR * 24;
	public static final long LIFESPAN_A_WEEK = LIFESPAN_A_DAY * 7;
	/**
	 * A "month" here is a flat 30 days: 30 * 86,400,000 = 2,592,000,000 ms.
	 */
	public static final long LIFESPAN_A_MONTH = LIFESPAN_A_DAY * 30;
	
	/**
	 * No generator is declared, so the id must be assigned before saving. DejavuService.build
	 * takes one from IdHandler.
	 */
	@Id
	@Column(name = "id", length = 23)
	protected Long id;	
	
	@Column(name = "streamdocs_id", length = 23)
	protected Long streamdocsId;
	
	@Column(name = "created_at", nullable = false)
	protected Date createdAt;
	
	/**
	 * The index covers deleted_at, the only column the expired-row delete in DejavuService filters
	 * on.
	 */
	@Index(name = "idx_dejavu_deleted_at", columnNames = { "deleted_at" })
	@Column(name = "deleted_at", nullable = false)
	protected Date deletedAt;
	
	/**
	 * The lifespan is in milliseconds. As a primitive it defaults to 0, which would make deletedAt
	 * equal createdAt.
	 */
	@Column(name = "lifespan", length = 23)
	protected long lifespan;

	@Column(name = "referer", length = 4000)
	protected String referer;
	
	@Column(name = "user_agent", length = 1000)
	protected String userAgent;
	
	@Column(name = "client_host", length = 256)
	protected String clientHost;

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the streamdocsId
	 */
	public Long getStreamdocsId() {
		return streamdocsId;
	}

	/**
	 * @param streamdocsId the streamdocsId to set
	 */
	public void setStreamdocsId(Long streamdocsId) {
		this.streamdocsId = streamdocsId;
	}

	/**
	 * @return the createdAt
	 */
	public Date getCreatedAt() {
		return createdAt;
	}

	/**
	 * @param createdAt the createdAt to set
	 */
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
	
	public long getLifespan() {
		return lifespan;
	}

	public void setLifespan(long lifespan) {
		this.lifespan = lifespan;
	}

	/**
	 * @return the referer
	 */
	public String getReferer() {
		return referer;
	}

	/**
	 * @param referer the referer to set
	 */
	public void setReferer(String referer) {
		this.referer = referer;
	}

	/**
	 * @return the userAgent
	 */
	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * @param userAgent the userAgent to set
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * @return the clientHost
	 */
	public String getClientHost() {
		return clientHost;
	}

	/**
	 * @param clientHost the clientHost to set
	 */
	public void setClientHost(String clientHost) {
		this.clientHost = clientHost;
	}
	
	/**
	 * @return the deletedAt
	 */
	public Date getDeletedAt() {
		return deletedAt;
	}

	/**
	 * @param deletedAt the deletedAt to set
	 */
	public void setDeletedAt(Date deletedAt) {
		this.deletedAt = deletedAt;
	}

	/**
	 * Sets deletedAt to createdAt plus the lifespan, unless deletedAt is already set, so an
	 * explicit value is kept. For example, createdAt at t ms with LIFESPAN_A_DAY gives t +
	 * 86,400,000. A null createdAt fails with a NullPointerException.
	 */
	public void calculateDeletedAt() {
		if (deletedAt != null) {
			return;
		}
		
		deletedAt = new Date(createdAt.getTime() + getLifespan());
	}

	/**
	 * Hashes only clientHost and userAgent, matching equals below, so the two stay consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((clientHost == null) ? 0 : clientHost.hashCode());
		result = prime * result + ((userAgent == null) ? 0 : userAgent.hashCode());
		return result;
	}

	/**
	 * Two records with the same host and user agent are equal even if their ids, referers or times
	 * differ. Null fields compare equal only to null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Dejavu other = (Dejavu) obj;
		if (clientHost == null) {
			if (other.clientHost != null)
				return false;
		} else if (!clientHost.equals(other.clientHost))
			return false;
		if (userAgent == null) {
			if (other.userAgent != null)
				return false;
		} else if (!userAgent.equals(other.userAgent))
			return false;
		return true;
	}
}
