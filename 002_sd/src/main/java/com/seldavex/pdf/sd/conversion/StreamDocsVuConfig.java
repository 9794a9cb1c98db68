/*
 * Creates the ConvertService bean when the vu conversion feature is enabled, after checking at
 * startup that every converter module of the configured type exists. When the feature is off, it
 * logs the deactivation and returns null instead of a service.
 */
package com.seldavex.pdf.sd.conversion;

import com.seldavex.common.env.Config;
import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsCore;
import com.seldavex.pdf.sd.core.StreamDocsException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
@DependsOn("streamdocsInitializer")
class StreamDocsVuConfig {

  @Bean
  ConvertService convertService() {
    Logger logger = LoggerFactory.getLogger(StreamDocsCore.class);
    Marker marker = MarkerFactory.getMarker("ENVIRONMENT");
    boolean enabled = Config.getBoolean("com.seldavex.pdf.sd.vu.conv.enable", false);
    if (enabled == false) {
      logger.info(marker, "StreamDocs Vu! Service: [Deactivate]");
      return null;
    }

    String moduleType = Config.getProperty("com.seldavex.pdf.sd.vu.conv.module.type", "smartoffice");
    // The configured type is upper-cased into an enum name, so combined maps to COMBINED. An
    // unknown name makes valueOf throw IllegalArgumentException.
    ConvertModule module = ConvertModule.valueOf(moduleType.toUpperCase());
    // COMBINED checks both the jayoo and libre paths, so a missing module fails startup rather
    // than the first conversion.
    for (String type : module.types()) {
    	String modulePathKey = "com.seldavex.pdf.conv." + type + ".module.path";
    	String modulePath = Config.getProperty(modulePathKey);
	    if (FileUtils.notExistsFile(modulePath))
	      throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE)
	      .message("StreamDocs Vu! Service init error. module path : [%s]", modulePath)
	      .snapshot(modulePathKey, modulePath);
    }

    ConvertService convertService = new ConvertService(new PropertyBasedVuJobs(module));
    logger.info(marker, "StreamDocs Vu! Service: [Activate]");
    return convertService;
  }

}
