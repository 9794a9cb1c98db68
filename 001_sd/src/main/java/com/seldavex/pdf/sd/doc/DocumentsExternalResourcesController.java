/*
 * Maps an external resource reference onto a managed PDF resource and returns it as JSON. Both
 * endpoints lead into createResource. The GET route base64-decodes its path segment into the
 * externalResource key, while the POST route takes a JSON map directly. createResource resolves
 * the reference, accepting a legacy key, and derives the real location. The injected generator
 * then builds the resource, and open-limit info is attached only to resources that are new. Status
 * 201 marks a new resource, and 200 marks one the generator reported as already existing.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.SystemContext;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.restapi.PdfResourceStringConverter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
class DocumentsExternalResourcesController {
    @Autowired
    private PdfOpenLimitService pdfOpenLimitService;
    @Autowired
    private PdfResourceStringConverter resourceStringConverter;
    @Autowired @Qualifier("externalResourceGenerator")
    private ResourceGeneratable<ResourceInfo> resourceGeneratable;

    /**
     * The decoded value becomes the only key in the map, so this route never sets path, maxCount
     * or openedLifespan.
     */
    @RequestMapping(value = "/v4/documents/{externalId}/exchange", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> externalIdToStreamdocsId(@PathVariable("externalId") String externalId) throws IOException {
        Map<String, String> body = new HashMap<>();
        body.put("externalResource", new String(Base64.decodeBase64(externalId), StreamdocsConstants.defaultCharset()));
        return createResource(body);
    }

    /**
     * @param map - {
     *              "externalResource" : String,
     *              "path" : String,
     *              "openedLifespan" : String,
     *              "maxCount" : String
     *              }
     */
    @RequestMapping(value = "/v4/documents/external-resources", method = RequestMethod.POST, produces = "application/json; charset=UTF-8")
    @ResponseBody
    public ResponseEntity<String> createResource(@RequestBody Map<String, String> map) throws IOException {
        String externalResourceUri = externalResourceUri(map);
        // Reached when both externalResource and the legacy externalId are absent or empty.
        if (null == externalResourceUri || externalResourceUri.isEmpty()) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("empty externalResource");
        }
        // Without a path, the location equals the external reference itself. With a path, it is a
        // file URI under the PDF cache root.
        PdfResource pdf = this.resourceGeneratable.generateResource(
                new ResourceInfo(
                        realLocationUri(map, externalResourceUri), externalResourceUri,
                        null, new Long[0]));
        // An "exists" key in the temp map signals that the resource was already there. It picks
        // the 200 status and skips creating new limit info.
        boolean isExists = pdf.getTempMap().containsKey("exists");
        if (pdfOpenLimitService.getLimitInfo(pdf) == null && !isExists) {
            // maxCount and openedLifespan are passed as raw strings, and they are null when the
            // keys are absent.
            pdfOpenLimitService.generatePdfOpenLimitInfo(pdf, map.get("maxCount"), map.get("openedLifespan"));
        }
        return new ResponseEntity<>(this.resourceStringConverter.convert(pdf), isExists ? HttpStatus.OK : HttpStatus.CREATED);
    }

    /**
     * Resolves an optional relative path against the PDF cache root and returns its file URI. It
     * falls back to the external reference when no path is given.
     */
    private String realLocationUri(Map<String, String> map, String externalResourceUri) {
        String relativePath = map.get("path");
        if (null == relativePath || relativePath.isEmpty()) {
            return externalResourceUri;
        }

        // Backslashes in the default root are turned into forward slashes before the settings
        // lookups.
        String pdfCacheRootDir = StreamdocsSettings.resourcePathPrefix(StreamdocsSettings.pdfCacheRootDir(
                (SystemContext.userHome() + "/.seldavex/resources").replaceAll("\\\\", "/")));
        // repeat until no "../" is left, since one pass can leave a new one behind
        String strippedPath = relativePath;
        while (strippedPath.contains("../")) {
            strippedPath = strippedPath.replaceAll("\\.\\./", "");
        }
        File location = new File(pdfCacheRootDir, strippedPath);
        // Both sides are made absolute and normalized, so the prefix test compares resolved paths
        // and rejects any location that lands outside the root.
        Path rootPath = new File(pdfCacheRootDir).toPath().toAbsolutePath().normalize();
        Path locationPath = location.toPath().toAbsolutePath().normalize();
        if (!locationPath.startsWith(rootPath)) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("invalid path");
        }
        return location.toURI().toString();
    }

    /**
     * Prefers externalResource. Only when that is missing or empty does the older externalId key
     * supply the value, with a warning that logs the whole request map.
     */
    private String externalResourceUri(Map<String, String> map) {
        String externalResource = map.get("externalResource");
        if (null == externalResource || externalResource.isEmpty()) {
            String externalId = map.get("externalId"); // 하위 호환성을 위해 externalId 값 확인
            if (null != externalId && !externalId.isEmpty()) {
                LoggerFactory.getLogger(DocumentsController.class).warn("Key '{}' is deprecated. Use '{}'. - {}", "externalId", "externalResource", map);
                externalResource = externalId;
            }
        }

        return externalResource;
    }
}
