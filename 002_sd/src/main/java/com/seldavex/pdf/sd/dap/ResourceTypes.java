package com.seldavex.pdf.sd.dap;

public enum ResourceTypes implements ResourceType {
  
  // if you have a frequently used type, please specify this type here.
  DOCUMENT("document"), 
  @Deprecated
  PAGE_DESCRIPTION("page-description"); 
  
  String type;
  
  /**
   * Not nessesarily used internally by the system, but being exposed on dap as such. 
   * 
   * @param type
   */
  ResourceTypes(String type) {
    this.type = type;
  }
  
  /**
   * This string is what appears in the dap type attribute, e.g. DOCUMENT gives "document".
   */
  @Override
  public String toString() {
    return type;
  };
  
}
