/*
 * Serves the client environment at GET /v4/config as one JSON object built by hand. The client
 * config object is reopened by replacing its closing brace, then pki, tsa, vuStatus and watermark
 * members are appended and the brace is restored. Every part except the watermark is serialized
 * once into a string field, using a double-checked lock, and cache() fills all four at startup.
 * Only the client config is rebuilt, and only when the demo-license flag changes; this class never
 * resets the pki, tsa and vuStatus strings.
 */
package com.seldavex.pdf.sd.restapi.env;

import com.seldavex.pdf.sd.env.ConfigService;
import com.seldavex.pdf.sd.env.WatermarkPreferenceService;
import com.seldavex.pdf.sd.license.StreamdocsLicense;
import com.seldavex.pdf.sd.restapi.SdRestConverters;
import com.seldavex.pdf.sd.sign.PkiSignService;
import com.seldavex.pdf.sd.sign.TsaSignService;
import com.seldavex.pdf.sd.watermark.WatermarkType;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v4")
class ConfigController {

  /**
   * Pre-serialized JSON fragments; null means the fragment has not been built yet.
   */
  private transient String cachePkiMeta;
  private transient String cacheTsaMeta;
  private transient String cacheVuStatus;
  private transient String cacheClientConfig;
  /**
   * Demo flag that the cached client config was built with; it stays null until the first build.
   */
  private transient volatile Boolean cacheDemoLicense;

  @Autowired
  private ConfigService configService;
  @Autowired
  private StreamdocsLicense streamdocsLicense;
  @Autowired
  private PkiSignService pkiSignService;
  @Autowired
  private TsaSignService tsaSignService;
  @Autowired
  private WatermarkPreferenceService watermarkPreferenceService;
  @Autowired
  private SdRestConverters sdRestConverters;
  @Autowired
  private Gson gson;

  /**
   * Runs after injection so the first request finds the caches filled; an exception from any of
   * these services here fails bean initialization.
   */
  @PostConstruct
  void cache() {
    clientConfig();
    pkiMeta();
    tsaMeta();
    vuStatus();
  }

  @RequestMapping(value = "/config", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
  @ResponseBody
  public ResponseEntity<?> getEnvironment(HttpServletRequest req) throws IOException {
    StringBuilder builder = new StringBuilder(4096);

    builder.append(clientConfig());
    // The client config is a JSON object, so its last character is '}'. Turning it into ',' lets
    // the following members join that same object, so {"env":{...}} becomes
    // {"env":{...},"pki":...}.
    builder.setCharAt(builder.length() - 1, ',');

    // The pki, tsa and vuStatus strings are inserted raw, so each must already be a valid JSON
    // value.
    builder.append('"').append("pki").append('"').append(':').append(pkiMeta());
    builder.append(',').append('"').append("tsa").append('"').append(':').append(tsaMeta());
    builder.append(',').append('"').append("vuStatus").append('"').append(':').append(vuStatus());
    builder.append(',').append('"').append("watermark").append('"').append(':');
    // The watermark depends on the request and is not cached here, so it is serialized on every
    // call, straight into the builder.
    gson.toJson(sdRestConverters.watermarkPreferencesToMap(
      watermarkPreferenceService.fetchWatermarkByType(WatermarkType.SCREEN),
      req
    ), builder);

    builder.append('}');

    return new ResponseEntity(builder.toString(), HttpStatus.OK);
  }

  private String clientConfig() {

    // Read on every call so that a license change between requests invalidates the cached config.
    boolean license = streamdocsLicense.isDemoLicense();
    if (null != cacheClientConfig && null != cacheDemoLicense && license == cacheDemoLicense) {
      return cacheClientConfig;
    }
    // The check repeats inside the lock so a thread that waited does not rebuild what another
    // thread just built.
    synchronized (ConfigController.class) {
      if (null != cacheClientConfig && null != cacheDemoLicense && license == cacheDemoLicense) {
        return cacheClientConfig;
      }
      Map<String, Object> result = configService.extractClientConfig();
      ((Map) result.get("env")).put("isDemo", license);
      cacheClientConfig = gson.toJson(result);
      // The flag is published after the config it was built with, so the unlocked check never
      // pairs the new flag with the old config.
      cacheDemoLicense = license;
    }

    return cacheClientConfig;
  }

  private String vuStatus() {
    if (null != cacheVuStatus) {
      return cacheVuStatus;
    }

    // Locks on the service bean; the value is computed once and kept for the life of the
    // controller, and tsaMeta and pkiMeta follow the same pattern.
    synchronized (configService) {
      if (null != cacheVuStatus) {
        return cacheVuStatus;
      }
      cacheVuStatus = gson.toJson(configService.getVuStatus());
    }
    return cacheVuStatus;
  }

  private String tsaMeta() {
    if (null != cacheTsaMeta) {
      return cacheTsaMeta;
    }

    synchronized (tsaSignService) {
      if (null != cacheTsaMeta) {
        return cacheTsaMeta;
      }
      cacheTsaMeta = tsaSignService.getMeta();
    }

    return cacheTsaMeta;
  }

  private String pkiMeta() {
    if (null != cachePkiMeta) {
      return cachePkiMeta;
    }

    synchronized (pkiSignService) {
      if (null != cachePkiMeta) {
        return cachePkiMeta;
      }
      cachePkiMeta = pkiSignService.getMeta();
    }

    return cachePkiMeta;
  }

}
