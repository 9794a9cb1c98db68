/*
 * Maps a stored document to pdf_resource and derives its file locations from its own fields. The
 * source file comes from parentDirPath plus fileName, the cache directory is named from id and
 * version, and the misc directory sits under the PDF cache root. The source file and cache
 * directory are memoized in transient fields. setFileName, setParentDirPath and setVersion clear
 * that memo while holding the object's lock, so the next call rebuilds both. associatedFiles
 * gathers every location and associatedFileSize adds up their bytes on disk.
 */
package com.seldavex.pdf.sd;

import com.seldavex.common.lang.Beans;
import com.seldavex.common.spring.auth.jwt.JwtIdHandler;
import com.seldavex.common.util.FileNameUtils;
import com.seldavex.common.util.IdHandler;
import com.seldavex.common.util.ReflectionUtils;
import com.seldavex.pdf.sd.common.util.SdCaches;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsCore;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.pdf.sd.statistics.TimeZoneStatistics;
import com.seldavex.pdf.sd.user.User;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Index;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "pdf_resource")
public class PdfResource implements java.io.Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * The id is assigned, not generated, and the derived paths, getAppropriateId and associatedFiles
   * all require it to be non-null.
   */
  @Id
  @Column(name = "id", length = 23)
  protected Long id;

  @Index(name="idx_pdfr_created_at", columnNames = "created_at")
  @Column(name = "created_at", nullable = false)
  protected Date createdAt; // 생성 날짜
  @Index(name="idx_pr_updated_at", columnNames = "updated_at")
  @Column(name = "updated_at", nullable = false)
  protected Date updatedAt; // 갱신 날짜
  @Index(name="idx_pr_last_accessed_at", columnNames = "last_accessed_at")
  @Column(name = "last_accessed_at", nullable = false)
  protected Date lastAccessedAt; // 최종 접속 날짜
  @Transient
  protected Date expiredAt; // 만료 날짜

  /**
   * This map is never persisted and is created on first use by getTempMap.
   */
  @Transient
  private java.util.Map<String, Object> tempMap;

  @Column
  private Boolean crypted;
  @Column(name="doc_password", length = 64)
  private String docPassword;

  /**
   * This field is neither stored in the database nor Java-serialized; docPassword is the persisted
   * password column.
   */
  @Transient
  private transient String password; // 도큐먼트 비밀번호

  @Column(name="doc_name")
  private String docName;

  /**
   * The column is declared unique, so two resources cannot share one externalId.
   */
  @Index(name="idx_pr_external_id", columnNames = "external_id")
  @Column(name = "external_id", length = 4000, unique = true)
  protected String externalId; // customer
                               // id
  @Index(name="idx_pr_file_name", columnNames = "file_name")
  @Column(name = "file_name", length = 1024)
  protected String fileName; // 도큐먼트 이름

  /**
   * The version is part of the cache directory name, so each version gets its own cache directory.
   */
  @Column(name="version")
  private int version = 0;

  @Column(name = "given_name", length = 1024)
  protected String givenName; // 업로드하는 이름
  @Column(name = "parent_dir_path", length = 4000)
  protected String parentDirPath; // 저장되는 부모 경로, resPath
  @Column(name = "category")
  protected String category; // 카테고리
  @Column(name = "uri", length = 4000)
  protected String uri;
  @Column(name = "description", length = 2000)
  protected String description;

  protected String lifespan; // 생명주기

  @Column
  private Boolean deleted = false;

  @Deprecated
  protected boolean cached;

  protected String hash;

  @Column(name="n_temporary")
  protected boolean temporary = false; // 임시저장

  /**
   * The owner is linked through the join table pdf_resource_owner, and JSON output writes only the
   * owner's id.
   */
  @ManyToOne
  @JoinTable(name = "pdf_resource_owner", joinColumns = @JoinColumn(name = "streamdocs_id"), inverseJoinColumns = @JoinColumn(name = "user_id"))
  @JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
  @JsonIdentityReference(alwaysAsId = true)
  protected User owner;

  @OneToMany(mappedBy = "resource")
  private List<TimeZoneStatistics> statistics;

  public java.util.List<TimeZoneStatistics> getStatistics() {
    return statistics;
  }

  public String getPassword() {
    return password;
  }

  /**
   * Returns this so that calls can be chained.
   */
  public PdfResource setPassword(String password) {
    this.password = password;
    return this;
  }

  public Date getUpdatedAt() {
    return updatedAt;
  }
  
  /**
   * This also overwrites lastAccessedAt, so a different access time must be set after this call.
   */
  public void setUpdatedAt(Date updatedAt) {
    this.updatedAt = updatedAt;
    this.lastAccessedAt = this.updatedAt;
  }
  
  public Date getCreatedAt() {
    return createdAt;
  }
  
  /**
   * This resets all three timestamps; for example, setCreatedAt(t) followed by setUpdatedAt(u)
   * leaves createdAt=t, updatedAt=u and lastAccessedAt=u.
   */
  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
    this.updatedAt = this.createdAt;
    this.lastAccessedAt = updatedAt;
  }
  
  public Date getLastAccessedAt() {
    return lastAccessedAt;
  }
  
  public void setLastAccessedAt(Date lastAccessedAt) {
    this.lastAccessedAt = lastAccessedAt;
  }
  
  public Date getExpiredAt() {
    return expiredAt;
  }
  
  public void setExpiredAt(Date expiredAt) {
    this.expiredAt = expiredAt;
  }
  
  /**
   * Returns false when the stored value is null; getDeleted returns the raw value, which may be
   * null.
   */
  public Boolean isDeleted() {
    return null != this.deleted ? this.deleted.booleanValue() : false;
  }
  
  public void setDeleted(Boolean deleted) {
    this.deleted = deleted;
  }
  
  public Boolean getDeleted() {
    return this.deleted;
  }
  
  public Long getId() {
    return id;
  }

  @Deprecated
  public String getAppropriateId() {
    // In secure-id mode this returns a token from the JwtIdHandler bean; otherwise it returns the
    // id in decimal.
    if (StreamdocsSettings.useSecureId()) {
      return Beans.bean(JwtIdHandler.class).generateId(getId());
    } else {
      return getId().toString();
    }
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getFileName() {
    return fileName;
  }

  /**
   * Clears the memoized paths under the same lock as the assignment, so resource() cannot rebuild
   * from a half-updated state.
   */
  public synchronized void setFileName(String fileName) {
    clearCache();
    this.fileName = fileName;
  }

  public String getExternalId() {
    return externalId;
  }

  public void setExternalId(String externalId) {
    this.externalId = externalId;
  }

  public String getLifespan() {
    return lifespan;
  }

  public void setLifespan(String lifespan) {
    this.lifespan = lifespan;
  }
  
  public String getGivenName() {
    return givenName;
  }

  public void setGivenName(String givenName) {
    // Rejects null and "", but accepts whitespace such as "  " because isEmpty does not trim.
    if (StringUtils.isEmpty(givenName)) {
      throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message(
          "givenName should not be null or empty");
    }
    this.givenName = givenName;
  }
  
  public String getParentDirPath() {
    return parentDirPath;
  }

  public synchronized void setParentDirPath(String parentDirPath) {
    clearCache();
    this.parentDirPath = parentDirPath;
  }

  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public String getHash() {
    return hash;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }
  
  private synchronized void clearCache() {
    this.cacheResource = null;
    this.cacheVersion = null;
    this.cacheCacheDir = null;
  }
  
  @Transient
  private transient java.io.File cacheResource;
  
  /**
   * Builds the file on first call and reuses it until clearCache runs; a null parent path gives a
   * file relative to the working directory.
   */
  public synchronized java.io.File resource() {
    if (null != cacheResource) {
      return cacheResource;
    }
    
    cacheResource = new java.io.File(getParentDirPath(), getFileName());
    return cacheResource;
  }

  public String resourcePath() {
    return resource().getAbsolutePath();
  }

  public java.io.File cacheDir() {
    return cacheDir(true);
  }
  
  /**
   * mkdirs runs while the debug log arguments are evaluated, so the directory is created even when
   * debug logging is off. The final Throwable is attached only when trace logging is on, to record
   * the caller's stack.
   */
  public java.io.File cacheDir(boolean creation) {
    java.io.File cacheDir = getCacheDir();
    if (creation && !cacheDir.exists()) {
      LoggerFactory.getLogger(StreamDocsCore.class).debug(
          "PdfResource.cacheDir({}). mkdirs[{}]?{}, isDirectory[{}]",
          creation,
          cacheDir,
          cacheDir.mkdirs(),
          cacheDir.isDirectory(),
          LoggerFactory.getLogger(StreamDocsCore.class).isTraceEnabled() ? new Throwable("TRACE")
              : null);
    }

    return cacheDir;
  }
  
  @Transient
  private transient Integer cacheVersion;
  
  @Transient
  private transient java.io.File cacheCacheDir;
  
  /**
   * Reuses the memoized directory while the version is unchanged; otherwise it rebuilds it and
   * records the version inline. For example, id 42 at version 3 gives "42_3" under
   * SdCaches.global().getCacheDir(42).
   */
  private synchronized java.io.File getCacheDir() {
    if (null != cacheCacheDir && null != cacheVersion && cacheVersion.intValue() == version) {
      return cacheCacheDir;
    }
    cacheCacheDir = new java.io.File(SdCaches.global().getCacheDir(getId()), getId() + "_" + (cacheVersion = Integer.valueOf(version)));
    return cacheCacheDir;
  }

  /**
   * Nothing is memoized here: the path is rebuilt on each call as the cache root, then
   * extractYmdPath(id), then the id followed by ".misc". mkdirs runs only when creation is true
   * and the directory is missing, and its result is ignored.
   */
  public java.io.File miscDir(boolean creation) {
    IdHandler idhandler = IdHandler.getInstance();
    Long docId = getId();
    String path = StreamdocsSettings.pdfCacheRootDir() + java.io.File.separator
        + idhandler.extractYmdPath(docId) + java.io.File.separator + docId + ".misc";
    java.io.File miscDir = new java.io.File(path);
    if (creation && !miscDir.exists()) {
      miscDir.mkdirs();
    }
    return miscDir;
  }
  
  
  @Override
  public String toString() {
    return new StringBuilder(1024)
      .append("PdfResource [id=").append(id)
      .append(", externalId=").append(externalId)
      .append(", parentDirPath=").append(parentDirPath)
      .append(", fileName=").append(fileName)
      .append(", uri=").append(uri)
      .append(", deleted=").append(deleted)
      .append(", temporary=").append(temporary)
      .append(", givenName=").append(givenName)
      .append(", docName=").append(docName)
      .append(", lifespan=").append(lifespan)
      .append(", expiredAt=").append(expiredAt)
      .append(", crypted=").append(crypted)
      .append(", category=").append(category)
      .append(", createdAt=").append(createdAt)
      .append(", updatedAt=").append(updatedAt)
      .append(", lastAccessedAt=").append(lastAccessedAt)
      .append("]").toString();
  }

  public boolean isTemporary() {
    return temporary;
  }

  public void setTemporary(boolean temporary) {
    this.temporary = temporary;
  }

  public int getVersion() {
    return version;
  }

  public synchronized void setVersion(int version) {
    clearCache();
    this.version = version;
  }
  
  @Transient
  private transient Boolean cachedDap;

  /**
   * Checks fileName on the first call and keeps that answer.
   */
  public boolean isDap() {
    return null != cachedDap
        ? cachedDap
        : (cachedDap = FileNameUtils.isDapFile(fileName));
  }
  
  public boolean isPdf() {
    return FileNameUtils.isPdfFile(fileName);
  }
  
  /**
   * Anything that isPdf rejects is reported as "dap".
   */
  public String getType() {
    return isPdf() ? "pdf" : "dap";
  }

  /**
   * A null crypted value is read as false.
   */
  public Boolean getCrypted() {
    return null != crypted && crypted;
  }
  public void setCrypted(Boolean crypted) {
    this.crypted = crypted;
  }

  public String getDocPassword() {
    return docPassword;
  }
  public void setDocPassword(String docPassword) {
    this.docPassword = docPassword;
  }

  /**
   * 캐시 가능 = crypted가 false이거나 docPassword가 있는 경우
   */
  public boolean cachable() {
    // For example, crypted=null gives true, and crypted=true with docPassword "  " gives false
    // because the password is blank.
    return !getCrypted() || !com.seldavex.common.util.StringUtils.isBlank(getDocPassword());
  }

  @Override
  public PdfResource clone() {
    // This builds a new instance and copies fields into it by reflection instead of using
    // super.clone.
    PdfResource another = new PdfResource();
    ReflectionUtils.copy(this, another);
    return another;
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

  /**
   * Falls back to givenName when docName is null.
   */
  public String getReplacedDocName() {
    if (docName != null) {
      return docName;
    } else {
      return givenName;
    }
  }

  public void setDocName(String docName) {
    this.docName = docName;
  }
  public User getOwner() {
    return owner;
  }
  
  public void setOwner(User owner) {
    this.owner = owner;
  }

  public java.util.Map<String, Object> getTempMap() {
    return (null == this.tempMap)
      ? (this.tempMap = new java.util.HashMap<>())
      : this.tempMap;
  }
  
  public void putTransientMap(String key, Object object){
    getTempMap().put(key, object);
  }

  /**
   * Unlike resource(), this uses the id, not fileName, as the file name in the same parent
   * directory.
   */
  public File getOriginResource() {
    return new File(this.getParentDirPath() , String.valueOf(this.getId()));
  }

  /**
   * Missing paths add 0, because they are neither directories nor files with a length.
   */
  public long associatedFileSize() {
    long totalSize = 0L;
    List<File> files = this.associatedFiles();
    for (File file : files) {
      totalSize += sizeOf(file);
    }

    return totalSize;
  }

  /**
   * Walks directories recursively; when listFiles returns null the directory counts as 0 bytes.
   */
  private long sizeOf(File file) {
    long size = 0;

    if (file.isDirectory()) {
      File[] children = file.listFiles();

      if(children == null) {
        return 0;
      }

      for (File child : children) {
        size += sizeOf(child) ;
      }
    } else {
      size += file.length();
    }
    return size;
  }

  /**
   * Returns the source file, then the dap directory if this is a dap resource, then the cache
   * directory, then the misc directory. It passes false so that no directory is created, which
   * means the listed paths may not exist.
   */
  public List<File> associatedFiles() {
    List<File> result = new ArrayList<>();
    java.io.File file = this.resource();
    result.add(file);
      
    if (isDap()) {
      long streamdocsId = this.getId();
      File destDir = new File(StreamdocsUtils.resourceDir(streamdocsId, "dap"), String.valueOf(streamdocsId));
      result.add(destDir);
    }

    result.add(cacheDir(false));
    result.add(miscDir(false));
    return result;
  }

  public Long getOpenCount() {
    return openCount;
  }

  public Long getDownCount() {
    return downCount;
  }

  public Long getPrintCount() {
    return printCount;
  }

  public String getUserName() {
    return userName;
  }

  /**
   * These fields are not persisted and have no setters here, so they stay null unless written by
   * reflection.
   */
  @Transient
  private Long openCount;
  @Transient
  private Long downCount;
  @Transient
  private Long printCount;
  @Transient
  private String userName;

}
