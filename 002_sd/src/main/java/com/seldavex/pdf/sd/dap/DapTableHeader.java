/*
 * Column header of a category table: a title plus a map of style keys and values. The map is
 * created lazily when style(...) is first called, unless one was passed to create(title, styles).
 */
package com.seldavex.pdf.sd.dap;

import java.util.LinkedHashMap;
import java.util.Map;

public class DapTableHeader {
  private String title;
  private Map<String, String> styles;

  public DapTableHeader() {
  }

  public static DapTableHeader create() {
    return new DapTableHeader();
  }

  public static DapTableHeader create(String title, Map<String, String> styles) {
    return new DapTableHeader(title, styles);
  }

  private DapTableHeader(String title, Map<String, String> styles) {
    this.title = title;
    this.styles = styles;
  }

  public String getTitle() {
    return title;
  }

  public DapTableHeader title(String title) {
    this.title = title;
    return this;
  }

  public Map<String, String> getStyles() {
    return styles;
  }

  public DapTableHeader style(String key, String value) {
    // The LinkedHashMap keeps styles in insertion order, and putting the same key again overwrites
    // its value in place.
    if (styles == null) {
      styles = new LinkedHashMap<>();
    }
    styles.put(key, value);
    return this;
  }
}
