/*
 * Gathers shared constants: URL path templates, HTTP header names, hook and external file names,
 * info keys and common values. It also has small helpers for the default charset and numeric ID
 * checks. Nested classes group related keys, and like the outer class they have private
 * constructors, so none can be instantiated.
 */
package com.seldavex.pdf.sd.common;

import com.seldavex.common.SystemContext;
import com.seldavex.pdf.sd.core.StreamDocsCore;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.Charset;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * StreamDocs constants
 */
public final class StreamdocsConstants {

    /**
     * Evaluates to 1073741824.0, the byte count of one gibibyte, kept as a double so divisions
     * give fractional results.
     */
    public static final double SI_GIGA = 1024D * 1024D * 1024L; // 1024^3 bytes

    public static final String STREAMDOCS_IMAGE_TYPE_ORIGIN = "origin";
    public static final String KEYWORD_ID_STREAMDOCS = "streamdocs";
    public static final String PREFIX_THUMBNAIL = "thumbnail";
    public static final String PREFIX_PAGE = "page";
    public static final String SESSION_KEY_FOR_VIEW_COUNT = "View";

    public static final String URL_PREFIX_VER = "/v4";
    /**
     * Every document route is built on this prefix, /v4/documents.
     */
    public static final String URL_PREFIX_DOCUMENTS = URL_PREFIX_VER + "/documents";

    public static final String EXTERNAL_ID = "externalId";

    public static final String EXTERNAL_RESOURCE = "externalResource";

    public static final String EXISTS = "exists";

    /**
     * URLs & URL parameter keys
     */
    public final static class Urls {

        public static final String KEY_STREAMDOCS_ID = "streamdocsId";
        public static final String KEY_SUMMARY = "summary";

        /**
         * A Spring path variable with a regex, so only all-digit IDs match; TEMPLATE_SD_ID becomes
         * /v4/documents/{streamdocsId:[0-9]+}.
         */
        public static final String VAR_STREAMDOCS_ID = "{" + KEY_STREAMDOCS_ID + ":[0-9]+}";
        public static final String TEMPLATE_SD_ID = URL_PREFIX_DOCUMENTS + "/" + VAR_STREAMDOCS_ID;

        public static final String TSA_TEMPLATE_SD_ID = TEMPLATE_SD_ID + "/tsa";

        public static final String DOCUMENT_TEMPLATE = TEMPLATE_SD_ID + "/document";

        public static final String STATISTIC_SYSTEM_USAGE = URL_PREFIX_VER + "/statistic/system-usage";

        public static final String AUTH = URL_PREFIX_VER + "/auth";

        public static final String MONITOR = URL_PREFIX_VER + "/monitor";

        /**
         * Resolves to /v4/monitor/summary.
         */
        public static final String MONITOR_SUMMARY = MONITOR + "/" + KEY_SUMMARY;

        private Urls() {
        }
    }

    /**
     * HTTP Header keys
     */
    public final static class Headers {

        public static final String SD_BODY_SIZES = "sd-body-sizes";
        public static final String SD_BODY_CONTENT_TYPES = "sd-body-content-types";
        public static final String SD_BODY_HEADS = "sd-body-heads";

        public static final String STREAMDOCS_IMAGE_TYPE = "streamdocs-image-type";

        private Headers() {
        }
    }

    /**
     * external hook names
     */
    public static final class Hooks {
        public static final String PRE_UPLOAD = "pre-upload.json";
        public static final String PRE_DOWNLOAD = "pre-download.json";

        private Hooks() {
        }
    }

    /**
     * external names
     */
    public static final class Externals {
        public static final String DOWNLOAD = "download.json";

        private Externals() {
        }
    }

    /**
     * A zero-length array, which can be shared because it has no elements to change.
     */
    public static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Cached lazily by defaultCharset(): it is read once without the lock, then checked again
     * inside it before being set.
     */
    private static Charset defaultCharset;

    public static Charset defaultCharset() {
        if (defaultCharset != null) {
            return defaultCharset;
        }
        synchronized (StreamdocsConstants.class) {
            if (defaultCharset != null) {
                return defaultCharset;
            }
            // Java platforms are required to support UTF-8, so the fallback to the system charset,
            // with a warning, is taken only on a runtime that lacks it.
            if (Charset.isSupported("UTF-8")) {
                defaultCharset = Charset.forName("UTF-8");
            } else {
                defaultCharset = Charset.defaultCharset();
                LoggerFactory.getLogger(StreamDocsCore.class)
                        .warn("Unsupported charset[UTF-8]. Using system default charset[{}]", defaultCharset);
            }
        }
        return defaultCharset;
    }

    /**
     * Date format (ISO 8601)
     */
    public static final String DF_ISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * PDF resource names
     */
    public static final String DAP_RES_DOC_NAME_FILE_NOT_FOUND = "File not found";

    /**
     * Returns true when the whole string parses as a signed long, such as 42 or -7. Null, blank,
     * non-digit or out-of-range input throws inside the try, is caught and gives false.
     */
    public static boolean isNumberTypeId(String secureId) {
        try {
            Long.parseLong(secureId);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public final static class ModuleCodes {

        public static final int PDFIO_WRONG_PASSWORD = -11;

        private ModuleCodes() {
        }
    }

    public final static class InfoKeys {
        public static final String MOD_DATE = "ModDate";

        public static final String FILE_NAME = "FileName";
        public static final String FILE_SIZE = "FileSize";
        public static final String CREATION_DATE = "CreationDate";

        private InfoKeys() {
        }
    }

    public static final String MARKER_ACCESS = "ACCESS";

    public static final String RESTAPI_EXCEPTION = "com.seldavex.pdf.sd.restapi.exception";
    public static final String RESTAPI_ACCESSTIME = "com.seldavex.pdf.sd.restapi.accesstime";

    /**
     * Evaluated once, when the class loads.
     */
    public static final boolean WINDOWS = SystemContext.isWindows();

    /**
     * The anonymous subclass keeps the generic type Map<String, Object> at runtime, so Gson can
     * deserialize into that map type.
     */
    public static final TypeToken<Map<String, Object>> TOKEN_STRING_OBJECT_MAP = new TypeToken<Map<String, Object>>() {
    };

    private StreamdocsConstants() {
    }

}
