/*
 * JAXB shape of one resource element in the dap XML. id, type and mime-type are written as
 * attributes, while path and name go through the CDATA adapter. DapBuilder fills the id and, when
 * it is empty, the name just before writing; Page refers to a resource by its id.
 */
package com.seldavex.pdf.sd.dap;

import com.seldavex.common.xml.CDATAAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Output format of dap.xml file. (sub item for resources)
 * 
 */
public class Resource {
  
  /**
   * Mime-type constants; PREFIX_IMAGE is a prefix to test against rather than a full type.
   */
  public static final class MimeTypes {
    public static final String PREFIX_IMAGE = "image/";
    public static final String APPLICATION_PDF = "application/pdf";
    public static final String TEXT_PLAIN = "text/plain";
    
    private MimeTypes () {
    }
  }
  
  /**
   * Stays 0 until DapBuilder assigns ids, starting at 1, at build time.
   */
  int id;
  String path;
  private String name;
  
  String mimeType;
  ResourceType type;
  
  private Resource() {
  }
  
  public static Resource create() {
    return new Resource();
  }
  
  @XmlAttribute
  public int getId() {
    return id;
  }
  
  public Resource id(int id) {
    this.id = id;
    return this;
  }
  
  @XmlJavaTypeAdapter(CDATAAdapter.class)
  public String getPath() {
    return path;
  }
  
  public Resource name(String name) {
    this.name = name;
    return this;
  }
  
  @XmlJavaTypeAdapter(CDATAAdapter.class)
  public String getName() {
    return this.name;
  }
  
  public Resource path(String path) {
    this.path = path;
    return this;
  }
  
  
  @XmlAttribute
  public String getType() {
    // type must be set before marshalling, since toString() is called on it; the enum writes its
    // lowercase label, e.g. DOCUMENT becomes "document".
    return type.toString();
  }
  public Resource type(ResourceType type) {
    this.type = type;
    return this;
  }
  
  @XmlAttribute(name = "mime-type")
  public String getMimeType() {
    return mimeType;
  }
  
  public Resource mimeType(String mimeType) {
    this.mimeType = mimeType;
    return this;
  }
  
}
