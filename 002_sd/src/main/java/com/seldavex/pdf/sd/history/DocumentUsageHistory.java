package com.seldavex.pdf.sd.history;

import com.seldavex.common.net.http.Browser;
import com.seldavex.common.util.IdHandler;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * One recorded action on a document. Gson builds it from the client body and writes it back, so
 * the field names are the JSON keys. The hostname holds the client IP address. The usage history
 * endpoint writes it with Jackson, which reads the fields, as it has no getters.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Entity
@Table(name = "sd_document_usage_history")
public class DocumentUsageHistory {
	@Id
	@Column(name = "id", length = 23)
	private Long id;

	@Index(name = "idx_duh_created_at", columnNames = "created_at")
	@Column(name = "created_at", nullable = false)
	private Date createdAt;

	@Enumerated(EnumType.STRING)
	@Column(name = "action", length = 16)
	private DocumentUsageAction action;

	@Column(name = "hostname")
	private String hostname;

	@Column(name = "user_agent", length = 2000)
	private String userAgent;

	@Enumerated(EnumType.STRING)
	@Column(name = "browser", length = 16)
	private Browser browser;

	@Index(name = "idx_duh_pdf_resource_id", columnNames = "pdf_resource_id")
	@Column(name = "pdf_resource_id", length = 23)
	private Long pdfResourceId;

	@Column(name = "doc_name", length = 1024)
	private String docName;

	@Column(name = "size")
	private long size;

	@Column(name = "user_id")
	private String userId;

	@Column(name = "user_name")
	private String userName;

	/**
	 * Draws an id when none is set and stamps the creation time.
	 */
	public void prePersist() {
		if (id == null) {
			id = IdHandler.getInstance().generateId();
		}
		createdAt = new Date();
	}

	public void setAction(DocumentUsageAction action) {
		this.action = action;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setBrowser(Browser browser) {
		this.browser = browser;
	}

	public void setPdfResourceId(Long pdfResourceId) {
		this.pdfResourceId = pdfResourceId;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
