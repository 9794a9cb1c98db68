/*
 * Root JAXB object of the dap XML, gathering resources, assembly, watermarks and a category
 * through chained setters that each return the same instance. The category is kept as an object
 * and reaches the XML only as JSON text, produced by getCategoryJson() and passed through the
 * CDATA adapter.
 */
package com.seldavex.pdf.sd.dap;

import com.seldavex.common.xml.CDATAAdapter;
import com.seldavex.pdf.sd.core.util.SdJsons;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Output format of dap.xml file. (root)<br>
 * 
 */
@XmlRootElement
public class Dap {

  private Resources resources;
  private Assembly assembly;
  private Watermarks watermarks;
  private DapCategory category;

  /**
   * DAP document
   * 
   * @return
   */
  public static Dap create() {
    return new Dap();
  }

  @XmlElement(name = "resources")
  public Resources getResources() {
    return resources;
  }

  public Dap resources(Resources resources) {
    this.resources = resources;
    return this;
  }

  @XmlElement(name = "assembly")
  public Assembly getAssembly() {
    return assembly;
  }

  public Dap assembly(Assembly assembly) {
    this.assembly = assembly;
    return this;
  }

  @XmlElement(name = "watermarks")
  public Watermarks getWatermarks() {
    return watermarks;
  }

  public Dap watermarks(Watermarks watermarks) {
    this.watermarks = watermarks;
    return this;
  }

  public Dap category(final DapCategory category) {
    this.category = category;
    return this;
  }

  public DapCategory getCategory() {
    return category;
  }

  @XmlElement(name = "category")
  @XmlJavaTypeAdapter(CDATAAdapter.class)
  public String getCategoryJson() {
    DapCategory c = getCategory();
    // A null category gives null, so JAXB leaves the category element out; otherwise the whole
    // table tree is serialized with the shared Gson instance.
    return c == null ? null : SdJsons.GSON.toJson(c);
  }
}
