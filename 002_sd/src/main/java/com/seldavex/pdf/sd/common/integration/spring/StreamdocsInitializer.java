/*
 * Performs startup in a fixed order once its beans are injected. It logs the active profiles, runs
 * the initializer classes listed in the 'initializers' bean, initializes the license and then
 * validates the configuration. An initializer failure or any SEVERE finding throws
 * StreamDocsException, which stops context startup.
 */
package com.seldavex.pdf.sd.common.integration.spring;

import com.seldavex.common.lang.Beans;
import com.seldavex.common.lang.Initializable;
import com.seldavex.common.spring.ApplicationContextProvider;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsCore;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.license.StreamdocsLicense;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Created only after the springPropsCopier bean; SdBeans in turn makes its IdHandler bean wait for
 * this one.
 */
@Configuration
@DependsOn("springPropsCopier")
class StreamdocsInitializer {

    /**
     * Spring calls this method once, after creating the bean, with the three beans already built;
     * asking for the provider ensures it exists before its static accessor is read.
     */
    @Autowired
    void init(ApplicationContextProvider provider, StreamdocsLicense streamdocsLicense, GenericEnvValidator validator) {

        Logger logger = LoggerFactory.getLogger(StreamDocsCore.class);
        Marker marker = MarkerFactory.getMarker("ENVIRONMENT");
        logger.info(marker, "Active Profiles = {}",
                (Object) ApplicationContextProvider.getApplicationContext().getEnvironment().getActiveProfiles());
        runInitializers();

        streamdocsLicense.init();

        logger.info(marker, "Checking configurations.");
        GenericEnvValidator.Result result = validator.validate();
        // The result is always dumped, so a run without findings logs 'Valid configs.' at info.
        // Only SEVERE entries make hasError true; warnings let startup continue.
        result.dump(logger);
        if (result.hasError()) {
            throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE).snapshot("message", result);
        }
    }

    /**
     * Loads each listed class by name, creates it with its no-argument constructor and calls init,
     * in list order. The first failure wraps the cause and skips the rest. A missing or empty list
     * simply returns.
     */
    private void runInitializers() {
        Logger logger = LoggerFactory.getLogger(StreamDocsCore.class);
        Marker marker = MarkerFactory.getMarker("ENVIRONMENT");
        logger.trace(marker, "before run initializers");
        List<String> initializers = (List) Beans.bean("initializers");
        if (null == initializers || initializers.isEmpty()) {
            logger.debug(marker, "Initializers not found from spring xml configuration");
            return;
        }

        logger.debug(marker, "Initializers : {}", initializers);

        for (String initClass : initializers) {
            try {
                logger.info(marker, "Initializable class : {}", initClass);
                @SuppressWarnings("unchecked")
                Class<Initializable> clz = (Class<Initializable>) Class.forName(initClass);
                Initializable initializer = clz.newInstance();
                initializer.init();
            } catch (Exception e) {
                throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE, e);
            }
        }
    }
}
