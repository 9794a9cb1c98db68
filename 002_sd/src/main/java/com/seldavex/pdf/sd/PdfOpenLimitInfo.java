/*
 * Stores one row per id in pdf_open_limit_info with open-limit data for a document, linked by the
 * required, indexed streamdocsId. Each row holds a running open count, an optional maximum count,
 * the time the document was opened and an opened lifespan. The class only holds these values and
 * does no comparison between them.
 */
package com.seldavex.pdf.sd;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "pdf_open_limit_info")
public class PdfOpenLimitInfo {

  /**
   * The id is assigned rather than generated, so setId must be called before the row is persisted.
   */
  @Id
  @Column(name = "id", length = 23)
  private Long id;
  
  /**
   * openCount is a primitive that starts at 0 and is never null, while maxCount, openedAt and
   * openedLifespan are objects that stay null until set, so readers must handle null.
   */
  @Column(name = "open_count")
  protected long openCount = 0;
  @Column(name = "max_count")
  protected Long maxCount;
  @Column(name = "opened_at")
  protected Date openedAt;
  @Column(name = "opened_lifespan")
  protected Long openedLifespan;

  @Index(name="idx_pdfol_sd_id", columnNames = "streamdocsId")
  @Column(name = "streamdocsId", nullable = false)
  protected Long streamdocsId;

  public void setId(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }

  public Long getStreamdocsId() {
    return streamdocsId;
  }

  public void setStreamdocsId(Long streamdocsId) {
    this.streamdocsId = streamdocsId;
  }

  public long getOpenCount() {
    return openCount;
  }

  public void setOpenCount(long openCount) {
    this.openCount = openCount;
  }

  public Long getMaxCount() {
    return maxCount;
  }

  public void setMaxCount(Long maxCount) {
    this.maxCount = maxCount;
  }

  public Date getOpenedAt() {
    return openedAt;
  }

  public void setOpenedAt(Date openedAt) {
    this.openedAt = openedAt;
  }

  public Long getOpenedLifespan() {
    return openedLifespan;
  }

  public void setOpenedLifespan(Long openedLifespan) {
    this.openedLifespan = openedLifespan;
  }
}
