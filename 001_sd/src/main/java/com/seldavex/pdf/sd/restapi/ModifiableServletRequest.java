/*
 * Wraps a servlet request so the request URI, request URL and servlet path can be overridden; each
 * getter returns its override when one is set and otherwise asks the wrapped request.
 */
package com.seldavex.pdf.sd.restapi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 요청 URI, URL, 서블릿 경로를 수정할 수 있도록 하는 요청 래퍼.
 */
public class ModifiableServletRequest extends HttpServletRequestWrapper {

  private String requestUri;

  private String servletPath;

  private StringBuffer requestURL;

  public ModifiableServletRequest(HttpServletRequest request) {
    super(request);
  }

  @Override
  public String getRequestURI() {
    if (requestUri == null) {
      return super.getRequestURI();
    }
    return requestUri;
  }

  /**
   * A null argument restores the wrapped request's value.
   */
  public void setRequestURI(String uri) {
    this.requestUri = uri;
  }

  @Override
  public StringBuffer getRequestURL() {
    if (requestURL == null) {
      return super.getRequestURL();
    }
    // The stored buffer itself is returned, so a caller that appends to it changes the override
    // for every later call.
    return requestURL;
  }

  public void setRequestURL(StringBuffer requestURL) {
    this.requestURL = requestURL;
  }

  @Override
  public String getServletPath() {
    if (servletPath == null) {
      return super.getServletPath();
    }
    return servletPath;
  }

  public void setServletPath(String servletPath) {
    this.servletPath = servletPath;
  }

}
