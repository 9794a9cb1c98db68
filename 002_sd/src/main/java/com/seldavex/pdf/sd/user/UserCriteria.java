/*
 * Holds user search filters, a free-text search and a user type, on top of the inherited
 * CommonCriteria.
 */
package com.seldavex.pdf.sd.user;

import com.seldavex.common.entity.UserTypes;
import com.seldavex.common.util.Is;
import com.seldavex.pdf.sd.common.CommonCriteria;

public class UserCriteria extends CommonCriteria<UserCriteria> {

  private String search;

  private UserTypes type;

  public UserCriteria() {
    // Ordering defaults to createdAt only when no order is already present at construction.
    if (Is.empty(getOrderBy())) {
      setOrderBy("createdAt");
    }
  }

  public String getSearch() {
    return search;
  }

  public void setSearch(String search) {
    this.search = search;
  }

  public UserTypes getType() {
    return type;
  }

  public void setType(UserTypes type) {
    this.type = type;
  }

}
