/*
 * Spring configuration whose two String beans set JVM system properties as a side effect of being
 * created: the JBoss logging provider, and the H2 implicit relative path flag on Windows only.
 */
package com.seldavex.pdf.sd.env;

import com.seldavex.common.SystemContext;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class StreamdocsSystemEnvironmentInitializer {

    @Bean
    public String hibernateLoggerProviderName() {
        String provider = "slf4j";

        System.setProperty("org.jboss.logging.provider", provider);
        return provider;
    }

    @Bean
    public String h2SysConfig() {
        // The returned value reports whether the flag was set; on other systems nothing is set and
        // false is returned.
        String implicitRelativePath = "false";
        if (SystemContext.isWindows()) {
            implicitRelativePath = "true";
            System.setProperty("h2.implicitRelativePath", "true");
        }

        return implicitRelativePath;
    }
}
