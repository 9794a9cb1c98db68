/*
 * Stores one row per id in pdf_auth with five permission flags for a document: save, download,
 * print, annotations and form. Each row is linked to a document by the required, indexed
 * streamdocsId. Every flag starts as true, so a new instance allows everything until a setter
 * clears a flag. The class has only accessors and no logic of its own.
 */
package com.seldavex.pdf.sd;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "pdf_auth")
public class PdfAuth {
  /**
   * The index and the column both use this constant, so renaming it renames both together and the
   * index keeps pointing at the column.
   */
  public static final String STREAMDOCS_ID = "streamdocsId";
  /**
   * There is no generator annotation, so the id is assigned and setId must be called before the
   * entity is persisted.
   */
  @Id
  @Column(name = "id", length = 23)
  private Long id;
  //설정 권한 
  @Column(name = "n_save")
  protected boolean save = true; 
  @Column(name = "n_download")
  protected boolean download = true;
  @Column(name = "n_print")
  protected boolean print = true;
  @Column(name = "n_annots")
  protected boolean annots = true;
  @Column(name = "n_form")
  protected boolean form = true;
  
  @Index(name="idx_pdfa_sd_id", columnNames = STREAMDOCS_ID)
  @Column(name = STREAMDOCS_ID, nullable = false)
  protected Long streamdocsId;
  
  public void setId(Long id) {
    this.id = id;
  }
  public Long getId() {
    return id;
  }
  
  public boolean getSave() {
    return save;
  }
  public void setSave(boolean save) {
    this.save = save;
  }
  
  public boolean getDownload() {
    return download;
  }
  public void setDownload(boolean download) {
    this.download = download;
  }
  
  public boolean getPrint() {
    return print;
  }
  public void setPrint(boolean print) {
    this.print = print;
  }
  
  public boolean getAnnots() {
    return annots;
  }
  public void setAnnots(boolean annots) {
    this.annots = annots;
  }
  
  public boolean getForm() {
    return form;
  }
  public void setForm(boolean form) {
    this.form = form;
  }
  
  public Long getStreamdocsId() {
    return streamdocsId;
  }
  public void setStreamdocsId(Long streamdocsId) {
    this.streamdocsId = streamdocsId;
  }
}
