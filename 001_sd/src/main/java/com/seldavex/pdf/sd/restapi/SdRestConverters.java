/*
 * Converts between internal values and the REST layer's representations. It maps document ids to
 * and from their secure form, builds the maps for watermark settings, permissions, statistics and
 * expiry, and assembles ApiResource bodies. Whether ids are encrypted is decided per call by
 * StreamdocsSettings.useSecureId. Two nested Spring Converters turn request strings into a
 * PdfResource, with its open password resolved, and into an HttpStatus.
 */
package com.seldavex.pdf.sd.restapi;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.code.SeldavexProducts;
import com.seldavex.common.err.CodeAssignedException;
import com.seldavex.common.spring.auth.jwt.JwtIdHandler;
import com.seldavex.common.util.AESUtils;
import com.seldavex.pdf.sd.PdfAuth;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.common.DocAuthService;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.doc.PdfResourceLifespanManager;
import com.seldavex.pdf.sd.doc.PdfResourceManager;
import com.seldavex.pdf.sd.env.WatermarkPreference;
import com.seldavex.pdf.sd.user.User;
import com.seldavex.pdf.sd.user.UserService;
import com.seldavex.pdf.sd.watermark.WatermarkType;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class SdRestConverters {

    @Autowired
    private UserService userService;

    @Autowired
    private Gson isoGson;

    @Autowired
    private PdfResourceStringConverter resourceStringConverter;

    @Autowired
    private PdfResourceLifespanManager pdfResourceLifespanManager;

    @Autowired
    private JwtIdHandler jwtIdHandler;

    /**
     * In secure mode the incoming id is decrypted, and a CodeAssignedException from decryption is
     * reported as an invalid argument. Otherwise the string is returned unchanged.
     */
    public String idBy(String rawOrSecureId) {
        try {
            return (StreamdocsSettings.useSecureId() ? decryptStreamDocsId(rawOrSecureId) : rawOrSecureId);
        } catch (CodeAssignedException e) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT, e);
        }
    }

    /**
     * In plain mode the id is written in decimal, so 42 becomes "42". In secure mode jwtIdHandler
     * encodes it, while idBy reverses ids with AESUtils.decrypt.
     */
    public String idTo(Long rawId) {
        return StreamdocsSettings.useSecureId() ? encryptStreamDocsId(rawId) : Long.toString(rawId);
    }

    public String decryptStreamDocsId(String streamdocsId) {
        return AESUtils.decrypt(streamdocsId);
    }

    public String encryptStreamDocsId(Long streamdocsId) {
        return jwtIdHandler.generateId(streamdocsId);
    }

    /**
     * The TreeMap returns keys in sorted order. "enabled" appears only for FILE watermarks, a null
     * value becomes "", and a missing user becomes "Anonymous". The ip is the X-Forwarded-For
     * header taken verbatim, or the remote address when the header is absent. With no request
     * there is no "ip" key.
     */
    public Map<String, Object> watermarkPreferencesToMap(WatermarkPreference preference, HttpServletRequest req) {
        final Map<String, Object> result = new TreeMap<String, Object>();

        if (preference.getType() == WatermarkType.FILE) {
            result.put("enabled", preference.isEnabled());
        }
        result.put("type", preference.getType());
        result.put("json", (preference.getValue() != null ? preference.getValue() : ""));

        final User user = userService.getUser();
        result.put("user", null == user ? "Anonymous" : user.getName());
        if (null != req) {
            String ip = req.getHeader("X-Forwarded-For");
            if (ip == null) {
                ip = req.getRemoteAddr();
            }
            result.put("ip", ip);
        }
        return result;
    }

    public String pdfAuth(PdfAuth auth) {
        return isoGson.toJson(pdfAuthGson(auth));
    }

    /**
     * Builds the JSON object holding the five permission flags, shared by pdfAuth and apiResource.
     */
    private JsonObject pdfAuthGson(PdfAuth auth) {
        final JsonObject authMap = new JsonObject();
        authMap.addProperty("save", auth.getSave());
        authMap.addProperty("download", auth.getDownload());
        authMap.addProperty("print", auth.getPrint());
        authMap.addProperty("form", auth.getForm());
        authMap.addProperty("annots", auth.getAnnots());
        return authMap;
    }

    public Map<String, Object> statisticsInfo(PdfResource resource) {
        final Map<String, Object> map = new HashMap<String, Object>();

        map.put("docName", resource.getReplacedDocName());

        map.put("openCount", resource.getOpenCount());
        map.put("downCount", resource.getDownCount());
        map.put("printCount", resource.getPrintCount());

        return map;
    }

    public Map<String, Object> userInfo(PdfResource fetched) {
        final Map<String, Object> userInfo = new HashMap<String, Object>();
        userInfo.put("name", fetched.getUserName());

        return userInfo;
    }

    /**
     * LinkedHashMap keeps expirationDate ahead of remainingDay in the output.
     */
    private Map<String, Object> expirationInfo(PdfResource resource) {
        final Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("expirationDate", pdfResourceLifespanManager.getExpiredDate(resource));
        map.put("remainingDay", pdfResourceLifespanManager.getRemainingDay(resource));
        return map;
    }

    /**
     * The permissions are passed through Gson to become a plain map with the same five keys. A
     * null auth leaves authMap null. openLimit is passed through unchanged.
     */
    public ApiPdfBody.ApiResource apiResource(PdfResource fetched, PdfAuth auth, Map<String, Object> openLimit) {
        Map<String, Object> authMap = null;

        if (null != auth) {
            authMap = isoGson.fromJson((JsonElement) pdfAuthGson(auth),
                    StreamdocsConstants.TOKEN_STRING_OBJECT_MAP.getType());
        }
        Map<String, Object> userInfo = userInfo(fetched);

        return new ApiPdfBody.ApiResource(resourceStringConverter.map(fetched), userInfo, statisticsInfo(fetched),
                authMap, expirationInfo(fetched), openLimit);
    }

    /**
     * Resolves an id string into a PdfResource, using the password that DocAuthService reads from
     * the current request.
     */
    static class StringToPdfResource implements Converter<String, PdfResource> {

        @Autowired
        private PdfResourceManager resourceManager;

        @Autowired
        private DocAuthService docAuthService;

        @Override
        public PdfResource convert(String source) {
            // Throws when no request is bound to the thread. For non-servlet request attributes,
            // documentPassword receives a null request.
            final RequestAttributes currentRequestAttributes = RequestContextHolder.currentRequestAttributes();
            HttpServletRequest req = null;

            if (currentRequestAttributes instanceof ServletRequestAttributes) {
                req = ((ServletRequestAttributes) currentRequestAttributes).getRequest();
            }
            return fetch(source, docAuthService.documentPassword(req));
        }

        /**
         * Unencrypted documents are returned as fetched. For encrypted ones, a non-blank request
         * password wins over the stored password, so "   " falls back to the stored one. If both
         * are empty, a COMMON 600000 error is thrown.
         */
        private PdfResource fetch(String streamdocsId, String documentPassword) {
            final PdfResource pdfResource = resourceManager.fetchWithStreamdocsId(streamdocsId);
            if (!pdfResource.getCrypted()) {
                return pdfResource;
            }

            final String openPass = StringUtils.defaultIfBlank(documentPassword, pdfResource.getDocPassword());
            if (StringUtils.isEmpty(openPass)) {
                throw new SeldavexException(SeldavexProducts.COMMON, 600000).message("Empty document password");
            }
            pdfResource.setPassword(openPass);
            return pdfResource;
        }
    }

    /**
     * Numeric strings map by status code, so "404" gives NOT_FOUND. Other strings are upper-cased
     * and matched by enum name, so "not_found" also gives NOT_FOUND. Unknown codes or names throw
     * IllegalArgumentException.
     */
    static class StringHttpStatusConverter implements Converter<String, HttpStatus> {
        @Override
        public HttpStatus convert(String source) {

            try {
                return HttpStatus.valueOf(Integer.parseInt(source));
            } catch (NumberFormatException e) {
                return HttpStatus.valueOf(source.toUpperCase());
            }
        }
    }
}
