/*
 * Persisted record of one failed request, kept in sd_error_statistics. Setters return this, so
 * StatisticsService.saveError builds the whole record in one chain before saving it.
 */
package com.seldavex.pdf.sd.statistics;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "sd_error_statistics")
public class ErrorStatistics {
    /**
     * No generated-value rule is declared, so the id must be set before saving; saveError takes it
     * from IdHandler.
     */
    @Id
    @Column(name = "id", length = 23)
    private Long id;

    /**
     * Indexed for lookups by document; saveError leaves it null when the URL gives no whole-number
     * id.
     */
    @Column(name = "streamdocs_id", length = 23)
    @Index(name = "idx_ses_sd_id", columnNames = "streamdocs_id")
    protected Long streamdocsId;

    @Column(name = "url", length = 1024)
    protected String url;

    /**
     * Set by saveError to the moment it runs.
     */
    @Column(name = "occurred_at")
    protected Date occurredAt;

    /**
     * Shown to users: saveError stores "PROCESS-" plus the exit code for process failures,
     * otherwise the exception message or a fixed fallback text.
     */
    @Column(name = "user_message", length = 4000)
    protected String userMessage;

    @Column(name = "message", length = 4000)
    protected String message;

    /**
     * A primitive int, so it reads 0 until set; saveError stores the process exit code, or -1 for
     * any other exception.
     */
    @Column(name = "error_code")
    protected int errorCode;

    /**
     * saveError fills this with the server name from StreamdocsSettings.
     */
    @Column(name = "error_origin")
    protected String origin;

    public Long getId() {
        return id;
    }

    public ErrorStatistics setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getStreamdocsId() {
        return streamdocsId;
    }

    public ErrorStatistics setStreamdocsId(Long streamdocsId) {
        this.streamdocsId = streamdocsId;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public ErrorStatistics setUrl(String url) {
        this.url = url;
        return this;
    }

    public ErrorStatistics setOccurredAt(Date occurredAt) {
        this.occurredAt = occurredAt;
        return this;
    }

    public ErrorStatistics setUserMessage(String userMessage) {
        this.userMessage = userMessage;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ErrorStatistics setMessage(String message) {
        this.message = message;
        return this;
    }

    public ErrorStatistics setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public ErrorStatistics setOrigin(String origin) {
        this.origin = origin;
        return this;
    }

    public Date getOccurredAt() {
        return occurredAt;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getOrigin() {
        return origin;
    }
}
