/*
 * One table in a dap category: an optional title plus ordered header and row lists that the fluent
 * methods only ever append to. Gson reads and writes these package-private fields when the
 * category is turned into JSON.
 */
package com.seldavex.pdf.sd.dap;

import java.util.ArrayList;
import java.util.List;

/**
 * Category를 구성하는 table 단위 원소.
 *
 */
public class DapTable {
  String title;
  List<DapTableHeader> headers = new ArrayList<DapTableHeader>();
  List<DapTableRow> rows = new ArrayList<DapTableRow>();

  private DapTable() {
  }

  public static DapTable create() {
    return new DapTable();
  }

  public String getTitle() {
    return title;
  }

  public DapTable title(String title) {
    this.title = title;
    return this;
  }

  public List<DapTableHeader> getHeaders() {
    return headers;
  }

  public DapTable headers(List<DapTableHeader> headers) {
    // Appends to the existing headers instead of replacing them; a null list throws
    // NullPointerException. rows(...) behaves the same way.
    this.headers.addAll(headers);
    return this;
  }

  public DapTable header(DapTableHeader header) {
    headers.add(header);
    return this;
  }

  public DapTable rows(List<DapTableRow> rows) {
    this.rows.addAll(rows);
    return this;
  }

  public DapTable row(DapTableRow row) {
    rows.add(row);
    return this;
  }

  public List<DapTableRow> getRows() {
    return rows;
  }

}
