/*
 * Holds a JSON response body of paging data plus a list of PDF resource entries, each entry made
 * of six free-form maps; Jackson writes every annotated field, private ones included.
 */
package com.seldavex.pdf.sd.restapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class ApiPdfBody {

  @JsonProperty
  protected Map<String, Object> pageInfo;

  @JsonProperty
  protected List<ApiResource> resources;

  public ApiPdfBody(List<ApiResource> resources,
                    Map<String, Object> pageInfo) {
    this.resources = resources;
    this.pageInfo = pageInfo;
  }

  public static class ApiResource {

    @JsonProperty
    private Map<String, Object> pdf;

    @JsonProperty
    private Map<String, Object> validity;

    @JsonProperty
    private Map<String, Object> auth;

    @JsonProperty
    private Map<String, Object> owner;

    @JsonProperty
    private Map<String, Object> statistic;

    @JsonProperty
    private Map<String, Object> openLimit;

    /**
     * Parameters come in the order pdf, owner, statistic, auth, validity, openLimit, which differs
     * from the field order, so callers must match this list and not the fields.
     */
    public ApiResource(
      Map<String, Object> pdf,
      Map<String, Object> owner,
      Map<String, Object> statistic,
      Map<String, Object> auth,
      Map<String, Object> validity,
      Map<String, Object> openLimit) {
      this.pdf = pdf;
      this.validity = validity;
      this.auth = auth;
      this.owner = owner;
      this.statistic = statistic;
      this.openLimit = openLimit;
    }
  }
}
