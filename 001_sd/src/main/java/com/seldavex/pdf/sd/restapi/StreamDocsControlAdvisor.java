/*
 * Turns any throwable that escapes a Spring MVC handler into a JSON error response. It first
 * reports the error to the statistics service. It then asks the error-message catalogue for a body
 * in the request's locale and asks the code mapper for an HTTP status. If either lookup throws,
 * the prebuilt fallback body with the undefined code and status 500 are sent instead. The locale
 * comes from the first configured resolver that yields one, else the JVM default.
 */
package com.seldavex.pdf.sd.restapi;

import com.seldavex.common.code.SeldavexErrorMessage;
import com.seldavex.common.code.SeldavexErrorMessages;
import com.seldavex.pdf.sd.statistics.StatisticsService;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.LocaleResolver;

@ControllerAdvice
class StreamDocsControlAdvisor implements StreamdocsExceptionHandler {

    /**
     * Logs under the StreamDocsRestApi category rather than this class's own name.
     */
    private final Logger logger = LoggerFactory.getLogger(StreamDocsRestApi.class);
    /**
     * A single fallback instance is shared by every request and is never modified after the
     * constructor fills it.
     */
    private final SeldavexErrorMessage failsafeBody = new SeldavexErrorMessage();
    private final HttpHeaders headers;

    @Autowired private Gson gson;
    /**
     * The SpEL expression injects the bean named localeResolvers; the list order sets which
     * resolver is asked first.
     */
    @Value("#{@localeResolvers}") private List<LocaleResolver> localeResolvers;
    @Autowired private StatisticsService statisticsService;
    @Autowired private SeldavexErrorMessages seldavexErrorMessages;
    @Autowired private StreamDocsErrorCodeMapper errorCodeMapper;

    StreamDocsControlAdvisor() {

        failsafeBody.setCode(StreamDocsErrorCodeMapper.UNDEFINED);
        failsafeBody.setDetailCodes(Arrays.asList(StreamDocsErrorCodeMapper.UNDEFINED));
        failsafeBody.setMessage(StreamDocsErrorCodeMapper.UNDEFINED);

        headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // This set replaces the content type from the previous line, so responses carry the
        // explicit UTF-8 charset.
        headers.set("Content-Type", "application/json; charset=UTF-8");
    }

    @ExceptionHandler(Throwable.class)
    @Override
    public ResponseEntity<String> handle(
            HttpServletRequest request,
            HttpServletResponse response,
            Throwable t
    ) {

        // A statistics failure is logged only at debug level and swallowed, so it can never block
        // the error response.
        try {

            statisticsService.saveError(request.getRequestURL().toString(), t);
        } catch (Exception e) {

            logger.debug("Failed to save statistics.", e);
        }

        SeldavexErrorMessage body = failsafeBody;
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;

        // Catching Throwable keeps the fallback body and 500 when the message lookup or the status
        // mapping fails.
        try {

            body = seldavexErrorMessages.getMessage(t, localeOf(request));
            // The status is derived from the detail codes of the body just resolved, so it depends
            // on the step above.
            status = errorCodeMapper.status(body.getDetailCodes(), t);
        } catch (Throwable e) {

            logger.warn("Failed to create error-response.", e);
        }

        // Exposes the original throwable to later code on the same request under this attribute
        // name.
        request.setAttribute("com.seldavex.pdf.sd.restapi.exception", t);

        return new ResponseEntity<>(gson.toJson(body), headers, status);
    }

    private Locale localeOf(
            HttpServletRequest request
    ) {

        Locale locale = null;

        for (var localeResolver : localeResolvers) {

            // Assigns and tests in one step, stopping at the first resolver that returns a
            // non-null locale.
            if (null != (locale = localeResolver.resolveLocale(request))) {

                break;
            }
        }

        return null == locale ? Locale.getDefault() : locale;
    }
}
