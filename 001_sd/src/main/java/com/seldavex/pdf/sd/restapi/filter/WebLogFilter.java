/*
 * Records a start time on each request before the chain runs, then builds a log line after it in a
 * finally block, so the line is written even when a later filter or servlet throws. The line
 * follows the common access-log layout. At DEBUG it adds every header and parameter. It is logged
 * at ERROR instead of INFO when the request carries the "com.seldavex.pdf.sd.restapi.exception"
 * attribute. The "log-everything" init parameter can switch logging off.
 */
package com.seldavex.pdf.sd.restapi.filter;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Formatter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.web.util.UrlPathHelper;

/**
 * Writes one access line per request after the chain finishes. It uses the
 * "com.seldavex.pdf.sd.restapi.WebLog" logger and the ACCESS marker.
 */
public class WebLogFilter implements Filter {
  private static final UrlPathHelper urlPathHelper = new UrlPathHelper();

  /**
   * Sets the include context path attribute only when absent, so a value already bound by an
   * include is not overwritten.
   */
  static void bindContextPath(ServletRequest request) {
    HttpServletRequest req = (HttpServletRequest) request;

    if (null == req.getAttribute("javax.servlet.include.context_path")) {
      req.setAttribute("javax.servlet.include.context_path", urlPathHelper.getContextPath(req));
    }
  }

  /**
   * The first call stores the current time; later calls return that stored value, so format logs
   * the request start rather than the moment of logging.
   */
  private static Long lazyAccessTime(HttpServletRequest req) {
    Long accessTime = (Long) req.getAttribute("com.seldavex.pdf.sd.restapi.accesstime");
    if (null == accessTime) {
      req.setAttribute("com.seldavex.pdf.sd.restapi.accesstime",
          accessTime = System.currentTimeMillis());
    }
    return accessTime;
  }

  private Boolean logEverything = Boolean.TRUE;
  private transient Logger logger;
  private transient Marker marker;

  public void destroy() {}

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    bindContextPath(request);

    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;
    // Called before the chain so the timestamp precedes the handler's work.
    lazyAccessTime(req);
    try {
      chain.doFilter(req, res);
    } finally {
      if (logEverything) {
        printEverything(req, res);
      }
    }
  }

  public void init(FilterConfig config) throws ServletException {
    if (null == config) {
      return;
    }
    // A null config or a missing or empty parameter keeps logging on; any value other than "true",
    // in any case, turns it off.
    String logEverythingValue = config.getInitParameter("log-everything");

    if (null == logEverythingValue || logEverythingValue.isEmpty()) {
      return;
    }

    logEverything = Boolean.valueOf(logEverythingValue);
  }

  private void printEverything(final HttpServletRequest req, final HttpServletResponse res) {
    // Prepare data.
    final Logger logger = logger();
    // Skips all formatting when INFO is off; DEBUG gets a much larger buffer for headers and
    // parameters.
    if (!logger.isInfoEnabled()) {
      return;
    }

    final boolean debugEnabled = logger.isDebugEnabled();
    final StringBuilder builder = format(new StringBuilder(debugEnabled ? 16384 : 512), req, res);

    if (debugEnabled) {
      Enumeration<String> headerNames = req.getHeaderNames();

      if (headerNames.hasMoreElements()) {
        builder.append("\n").append("# Headers ---------------------------------");
      }

      while (headerNames.hasMoreElements()) {
        String key = headerNames.nextElement();
        // getHeader returns only the first value of a repeated header, while each parameter value
        // gets its own line.
        builder.append("\n").append(key).append("=").append(req.getHeader(key));
      }

      Enumeration<String> params = req.getParameterNames();
      if (params.hasMoreElements()) {
        builder.append("\n").append("# Parameters ------------------------------");
      }

      while (params.hasMoreElements()) {
        final String key = params.nextElement();
        final String[] parameterValues = req.getParameterValues(key);
        for (final String value : parameterValues) {
          builder.append("\n").append(key).append("=").append(value);
        }
      }
    }

    // Prepare log message
    final Object attribute = req.getAttribute("com.seldavex.pdf.sd.restapi.exception");
    // Without a placeholder for it, a Throwable attribute is printed by SLF4J as the stack trace;
    // other attribute types are not printed.
    if (attribute == null) {
      logger.info(marker(), "{}", builder, attribute);
    } else {
      logger.error(marker(), "{}", builder, attribute);
    }

    // clear buffer
    builder.setLength(0);
  }

  private Marker marker() {
    if (this.marker != null) {
      return this.marker;
    }

    // Rechecks inside the class lock so concurrent first calls do not each create the marker;
    // logger() uses the same pattern.
    synchronized (WebLogFilter.class) {
      if (this.marker != null) {
        return this.marker;
      }

      this.marker = MarkerFactory.getMarker("ACCESS");
    }

    return this.marker;
  }

  Logger logger() {
    if (null != logger) {
      return logger;
    }

    synchronized (WebLogFilter.class) {
      if (null != logger) {
        return logger;
      }

      logger = LoggerFactory.getLogger("com.seldavex.pdf.sd.restapi.WebLog");
    }

    return logger;
  }

  private StringBuilder format(StringBuilder builder, HttpServletRequest req,
      HttpServletResponse res) {
    Long accessTime = lazyAccessTime(req);
    // Builds "remoteAddr - - [dd/Mon/yyyy HH:mm:ss zone] "METHOD uri?query PROTOCOL" status -",
    // adding "?query" only when non-empty.
    builder.append(req.getRemoteAddr()).append(' ').append('-').append(' ').append('-').append(' ')
        .append('[');
    Formatter formatter = new Formatter(builder);
    try {
      formatter.format("%1$td/%1$tb/%1$tY %1$tH:%1$tM:%1$tS %1$tz", accessTime);
    } finally {
      // Closing the Formatter does not close the StringBuilder, since it is not Closeable, so
      // later appends still work.
      formatter.close();
    }

    builder.append(']').append(' ').append('"').append(req.getMethod()).append(' ')
        .append(req.getRequestURI());

    final String queryString = req.getQueryString();
    if (queryString != null && !req.getQueryString().isEmpty()) {
      builder.append('?').append(queryString);
    }

    builder.append(' ').append(req.getProtocol()).append('"').append(' ').append(res.getStatus())
        .append(' ').append('-');

    return builder;
  }
}
