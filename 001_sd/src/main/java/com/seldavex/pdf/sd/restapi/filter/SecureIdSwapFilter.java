/*
 * Rewrites requests so that an opaque document id in a v4 documents URL reaches later handlers as
 * the decoded id. When secure ids are enabled and the path is not one of the excluded external-id
 * APIs, doFilter hands off to filter. That method normalizes the path and extracts the id, then
 * wraps the request so blockable can act on it. Long ids are decoded by AES or, failing that, as a
 * JWT "id" claim, and the path and URLs are rewritten with the result. Numeric ids are rejected
 * with 404 and undecodable ones with 403. Successful decodes are cached in the session attribute
 * "checkedId", so a repeated id skips decryption.
 */
package com.seldavex.pdf.sd.restapi.filter;

import com.seldavex.common.lang.Duet;
import com.seldavex.common.spring.auth.jwt.JwtService;
import com.seldavex.common.util.AESUtils;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.pdf.sd.restapi.ModifiableServletRequest;
import com.nimbusds.jwt.JWTClaimsSet;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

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
import org.springframework.http.HttpStatus;

public class SecureIdSwapFilter implements Filter {
  /**
   * Paths that carry external ids and must pass through unchanged; matches() needs the whole
   * servlet path to fit, so "/v4/documents/mass/x" is not excluded.
   */
  private static final List<Pattern> externalIdApiList = Arrays.asList(
      Pattern.compile("/v4/documents/.*/exchange"),
      Pattern.compile("/v4/documents/external-resources.*"),
      Pattern.compile("/v4/documents/mass"),
      Pattern.compile("/v4/documents/dap")
  );

  private final Logger logger = LoggerFactory.getLogger(SecureIdSwapFilter.class);
  private final Pattern servletPathPattern;
  private final Pattern servletPathReplacePattern;

  public SecureIdSwapFilter() {
    // Allows lowercase segments, possibly hyphenated, between "/v4" and "/documents",
    // case-insensitively; for example "/v4/admin-tools/documents/abc" matches, and the replace
    // pattern turns it into "/v4/documents/abc" before the id is extracted.
    String regex = "/v4+((/[a-z]*+(-[a-z]+)*)*)/documents";
    String servletPathRegex = regex + "+(.*)";
    servletPathPattern = Pattern.compile(servletPathRegex, Pattern.CASE_INSENSITIVE);
    servletPathReplacePattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // Do nothing.
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    if (StreamdocsSettings.useSecureId()
        && !isIncludingExternalId(((HttpServletRequest) request).getServletPath())) {
      filter(request, response, chain);
    } else {
      chain.doFilter(request, response);
    }
  }

  private boolean isIncludingExternalId(final String servletPath) {
    for (Pattern externalIdApi : externalIdApiList) {
      if (externalIdApi.matcher(servletPath).matches()) {
        return true;
      }
    }

    return false;
  }

  private void filter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest currentRequest = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;

    String servletPath = currentRequest.getServletPath();
    // Only the normalized copy is passed to id extraction; the original servletPath is kept for
    // splitting and logging.
    if (servletPath != null && servletPathPattern.matcher(servletPath).matches()) {
      String deformedUrl = servletPathReplacePattern.matcher(servletPath).replaceAll("/v4/documents");
      String secureId = StreamdocsUtils.extractFromUrl(deformedUrl);
      if (secureId != null) {
        ModifiableServletRequest newReq = new ModifiableServletRequest((HttpServletRequest) request);
        // From here on the wrapper goes down the chain even when the id is numeric or ordinary,
        // not only when it was rewritten.
        currentRequest = newReq;

        if(blockable(newReq, res,servletPath, secureId)) {
          return;
        }
      }
    }

    chain.doFilter(currentRequest, response);
  }



  private boolean blockable(ModifiableServletRequest req, HttpServletResponse res, String servletPath, String secureId) throws IOException {
    // Ids longer than 23 characters are treated as encrypted; shorter numeric ids are raw ids and
    // get 404; anything else passes through unchanged.
    if (secureId.length() > 23) {
      if (decryptionUnavailable(req, res, servletPath, secureId)) return true;
    } else if (StreamdocsConstants.isNumberTypeId(secureId)) {
      if (StreamdocsSettings.useSecureId()) {
        logger.warn("Blocked invoking {} by {} method due to the use-secure-id setting true."
                + "StreamdocsId : {}",
            servletPath, req.getMethod(), secureId);
        res.sendError(HttpStatus.NOT_FOUND.value());
        return true;
      }
    } else {
      logger.debug("This is neither secureId nor numberTypeId but just General restful api : {}",
          secureId);
    }
    return false;
  }
  /**
   * Returns true once a 403 has been sent; the session cache is written only after the rewrite
   * succeeds, so failed ids are never cached.
   */
  private boolean decryptionUnavailable(ModifiableServletRequest req, HttpServletResponse res, String servletPath, String secureId) {
    try {
      String streamdocsId = getStreamdocsId(req, secureId);
      if (null == streamdocsId) {
        throw new SecurityException("No streamdocsId in the secureId.");
      }

      // The first occurrence of secureId in the original path splits it; for
      // "/v4/documents/XYZ/pages" the prefix is "/v4/documents/" and the tail is "/pages".
      int idIndex = servletPath.indexOf(secureId);
      String prefixUrl = servletPath.substring(0 , idIndex);
      String tail = servletPath.substring(idIndex + secureId.length());

      modifyHttpServletRequest(req, streamdocsId, prefixUrl, tail);
      saveSession(req, secureId, streamdocsId);
    } catch (SecurityException e){
      handleAttack(req, res, e);
      return true;
    }
    return false;
  }

  private String getStreamdocsId(ModifiableServletRequest req, String secureId) {
    // A hit needs the same secureId as the last decoded one in this session; any other id falls
    // through to decryption and replaces the cache later.
    Duet<String, String> checkedId = (Duet) req.getSession().getAttribute("checkedId");
    if(null != checkedId && secureId.equals(checkedId.getFirst())){
      return checkedId.getSecond();
    }
    return decryptSecureId(secureId);
  }

  private String decryptSecureId(String secureId) {
    if(secureId.length() > 23) {
      try{
        return AESUtils.decrypt(secureId);
      } catch (Exception e){// if failed, fall back to a JWT
        logger.debug("This secureId is not encrypted by AES : {}", secureId);
        JWTClaimsSet jwtClaimsSet = JwtService.getInstance().verify(secureId);
        try {
          return jwtClaimsSet.getStringClaim("id");
        } catch (ParseException e1) {
          logger.warn("Failed to decryptSecureId. - {}", e1.getMessage());
        }
      }
    }
    return null;
  }
  private void modifyHttpServletRequest(ModifiableServletRequest req, String streamdocsId, String prefixUrl, String tail) {
    StringBuilder builder = new StringBuilder(128);
    //building url : appending scheme
    final String scheme = req.getScheme();
    builder.append(scheme).append("://");
    //building url : appending server host
    final String server = req.getServerName();
    builder.append(server);

    //building url : appending port number
    final int port = req.getServerPort();
    builder.append(":").append(port);
    int posbase = builder.length();
    //building url : appending context path
    final String contextPath = req.getContextPath();
    builder.append(contextPath);

    //building url : appending servlet path
    final int posPath = builder.length();
    builder.append(prefixUrl);
    //building url : appending streamdocsId
    builder.append(streamdocsId);

    //building url : appending the remaining url
    builder.append(tail);

    String url = builder.toString();
    String uri = builder.substring(posbase);
    String modifiedServletPath = posbase == posPath ? uri: builder.substring(posPath);

    overwriteUrls(req, modifiedServletPath, uri, url);
  }
  private void saveSession(ModifiableServletRequest req, String secureId, String streamdocsId) {
    req.getSession().setAttribute("checkedId", new Duet<>(secureId, streamdocsId));
  }

  private void overwriteUrls(ModifiableServletRequest req, String modifiedServletPath, String uri, String url) {
    req.setServletPath(modifiedServletPath);
    req.setRequestURI(uri);
    req.setRequestURL(new StringBuffer(url));
  }

  private void handleAttack(ModifiableServletRequest req, HttpServletResponse res, SecurityException e) {
    // The exception is the extra argument after the placeholders, so SLF4J logs it with its stack
    // trace.
    logger.warn("Blocked invoking {} by {} method due to an undecodable secureId.", req.getServletPath(), req.getMethod(), e);
    try {
      res.sendError(HttpStatus.FORBIDDEN.value());
    } catch (IOException ioe) {
      logger.warn("failed to send the error", ioe);
    }
  }
  @Override
  public void destroy() {
    // Do nothing.
  }

}
