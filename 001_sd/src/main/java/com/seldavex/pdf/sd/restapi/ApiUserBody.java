/*
 * Builds a JSON response body from paging data and a user list, storing each user as the map its
 * toMapForOpen returns.
 */
package com.seldavex.pdf.sd.restapi;

import com.seldavex.pdf.sd.user.User;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApiUserBody {

  @JsonProperty
  protected Map<String, Object> pageInfo;

  @JsonProperty
  protected List<Map<String, Object>> resources;

  public ApiUserBody(Map<String, Object> pageInfo,
                     List<User> users) {
    this.pageInfo = pageInfo;
    // users must not be null; an empty list yields an empty resources array.
    this.resources = new ArrayList<>(users.size());
    for (User user : users) {
      this.resources.add(user.toMapForOpen());
    }
  }

}
