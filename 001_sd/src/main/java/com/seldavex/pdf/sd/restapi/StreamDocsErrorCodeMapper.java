/*
 * Maps a throwable's cause chain to an error code and an HTTP status, using two replaceable tables
 * keyed by class names. Both lookups walk from the thrown exception through getCause. At each
 * level they try the fully qualified class name before the simple name, so the outermost matching
 * exception wins. status runs two earlier checks: a wrong-password process exit anywhere in the
 * chain gives 401, and the given detail codes are looked up before any class name. Otherwise it
 * falls back to 500.
 */
package com.seldavex.pdf.sd.restapi;

import com.seldavex.common.code.SeldavexErrorMessages;
import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.code.SeldavexProducts;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.process.core.ProcessException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;

public class StreamDocsErrorCodeMapper implements SeldavexErrorMessages.ThrowableCodeMappable {

    /**
     * Code returned when no class in the chain is mapped; the advisor's fallback body also uses
     * it.
     */
    public static final String UNDEFINED = SeldavexException.format(SeldavexProducts.STREAMDOCS, 999999);

    /**
     * Both tables start empty and are stored as given by the chaining setters, so an unconfigured
     * mapper yields UNDEFINED and 500.
     */
    private Map<String, String> throwableMap = Collections.emptyMap();
    private Map<String, HttpStatus> statusMap = Collections.emptyMap();

    public StreamDocsErrorCodeMapper setThrowableMap(Map<String, String> throwableMap) {

        this.throwableMap = throwableMap;
        return this;
    }

    public StreamDocsErrorCodeMapper setStatusMap(Map<String, HttpStatus> statusMap) {

        this.statusMap = statusMap;
        return this;
    }

    @Override
    public String map(Throwable t) {

        // Example: with only "IOException" mapped, an IllegalStateException caused by an
        // IOException misses on both outer names and matches on the inner simple name.
        for (var cause = t; cause != null; cause = cause.getCause()) {

            var code = throwableMap.get(cause.getClass().getName());

            if (null != code) {

                return code;
            }

            code = throwableMap.get(cause.getClass().getSimpleName());

            if (null != code) {

                return code;
            }
        }

        return UNDEFINED;
    }

    public HttpStatus status(List<String> codes, Throwable t) {

        // Checked first, so a wrong-password exit overrides any entry in statusMap.
        if (isWrongPassword(t)) {

            return HttpStatus.UNAUTHORIZED;
        }

        // Codes are tried in list order and the first mapped one wins; a null list would throw
        // here.
        for (var code : codes) {

            var status = statusMap.get(code);

            if (null != status) {

                return status;
            }
        }

        for (var cause = t; cause != null; cause = cause.getCause()) {

            var status = statusMap.get(cause.getClass().getName());

            if (null != status) {

                return status;
            }

            status = statusMap.get(cause.getClass().getSimpleName());
            
            if (null != status) {

                return status;
            }
        }

        return HttpStatus.INTERNAL_SERVER_ERROR;
    }

    private boolean isWrongPassword(Throwable t) {

        for (var cause = t; cause != null; cause = cause.getCause()) {

            // The whole chain is searched, so a wrong-password ProcessException wrapped at any
            // depth is found.
            if (cause instanceof ProcessException && ((ProcessException) cause).getExitCode() == StreamdocsConstants.ModuleCodes.PDFIO_WRONG_PASSWORD) {

                return true;
            }
        }
        
        return false;
    }
}
