/*
 * Serves one document open as a single octet stream built from five consecutive parts: the PDF
 * file, the available-font list, the requesting user's action log, the document's permission JSON
 * and, for DAP documents, its exported category JSON. Response headers name the parts, give their
 * content types and give their byte lengths in the same order, and the client uses those lengths
 * to split the body. Non-admin callers are refused first when the open limit applies, and each
 * served open is counted in statistics.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.entity.UserTypes;
import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.al.ActionLogService;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.lang.StreamDocsAuthentication;
import com.seldavex.pdf.sd.dap.DapService;
import com.seldavex.pdf.sd.font.FontService;
import com.seldavex.pdf.sd.restapi.HttpUtils;
import com.seldavex.pdf.sd.restapi.SdRestConverters;
import com.seldavex.pdf.sd.restapi.auth.JwtAuthFilter;
import com.seldavex.pdf.sd.statistics.StatisticsService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * An integration web api that merges 5 communication channels of other rest api(documents, actionlog, authorize, font, category) into one.
 */
@Controller
class DocumentsController {
    /**
     * Part names in body order; the entries of this header, the content-type header and the sizes
     * header line up by position.
     */
    private static final String SD_BODY_HEAD_VALUE = "document,font,actionLog,authorize,category";
    private static final String SD_BODY_CONTENT_TYPE_VALUE = "application/json,application/json,application/json,application/json,application/json";
    /**
     * Used as the category part when the document is not DAP or its export is empty, so that part
     * is still valid JSON, two bytes long.
     */
    private static final byte[] EMPTY_JSON = "{}".getBytes(StreamdocsConstants.defaultCharset());

    @Autowired
    private PdfService pdfService;

    @Autowired
    private DapService dapService;

    @Autowired
    private FontService fontService;

    @Autowired
    private ActionLogService actionLogService;

    @Autowired
    private StatisticsService statisticsService;

    @Autowired
    private SdRestConverters sdRestConverters;

    @Autowired
    private PdfOpenLimitService pdfOpenLimitService;

    @Autowired
    private JwtAuthFilter jwtAuthFilter;

    @Autowired
    private PdfResourceManager pdfResourceManager;

    Object testHolder;

    /**
     * True only when the request carries a JWT authentication whose user is an admin; the cast
     * assumes the filter returns a StreamDocsAuthentication.
     */
    private boolean isSkipOpenRestrict(HttpServletRequest req) {
        Authentication authentication = jwtAuthFilter.getAuthentication(req);
        return null != authentication && ((StreamDocsAuthentication)authentication).getUser().getType() == UserTypes.ADMIN;
    }

    /**
     * A integrating rest api that merges 5 web channels into one.
     *
     * @param req  the HttpServletRequest.
     * @param pdf  the PdfResource.
     * @return A integrated ResponseEntity.
     * @throws Exception occurs a error when merging files.
     */
    @RequestMapping(value = "/v4/documents/{streamdocsId:[0-9]+}/document", method = RequestMethod.GET, produces = "application/octet-stream")
    @ResponseBody
    ResponseEntity<?> document(
            HttpServletRequest req,
            HttpServletResponse res,
            @PathVariable("streamdocsId") PdfResource pdf
    ) throws Exception {
        File fontList = fontService.availableFontList();

        if (!isSkipOpenRestrict(req)) {
            if (pdfOpenLimitService.isOpenRestrict(pdf, true)) {
                // A refused open returns 406 with a plain-text message, before any other part is
                // read and before the open is counted.
                return new ResponseEntity("This Document open limitted!", HttpStatus.NOT_ACCEPTABLE);
            }
        }

        File documentFile = pdfService.getDocument(pdf);
        File actionLogFile = actionLogService.find(pdf, req.getParameter("userId"));
        ByteArrayInputStream auth = new ByteArrayInputStream(sdRestConverters.pdfAuth(
                pdfResourceManager.fetchPdfAuth(pdf.getId())).getBytes(StreamdocsConstants.defaultCharset()));

        ByteArrayInputStream category;

        if (pdf.isDap()) {
            String cs = dapService.exportCategory(pdf);
            category =
                    new ByteArrayInputStream(StringUtils.isEmpty(cs) ? EMPTY_JSON : cs.getBytes(StreamdocsConstants.defaultCharset()));
        } else {
            category =
                    new ByteArrayInputStream(EMPTY_JSON);
        }

        HttpHeaders headers = new HttpHeaders();
        headers.set("sd-body-heads", SD_BODY_HEAD_VALUE);
        headers.set("sd-body-content-types", SD_BODY_CONTENT_TYPE_VALUE);
        // Lengths are taken before any stream is read, so available() on the in-memory parts still
        // equals their full size. Example: a 1000-byte PDF, a 200-byte font list, a 50-byte log,
        // 30 bytes of permission JSON and the empty category give "1000,200,50,30,2".
        headers.set("sd-body-sizes", new StringBuilder(32)
                .append(documentFile.length()).append(',')
                .append(fontList.length()).append(',')
                .append(actionLogFile.length()).append(',')
                .append(auth.available()).append(',')
                .append(category.available())
                .toString()
        );

        // SequenceInputStream reads each stream to its end before moving to the next, so this list
        // must keep the order of the headers above.
        InputStreamResource result = new InputStreamResource(new SequenceInputStream(Collections.enumeration(Arrays.<InputStream>asList(
                new FileInputStream(documentFile),
                new FileInputStream(fontList),
                new FileInputStream(actionLogFile),
                auth,
                category
        ))));

        // The open is counted while the response is being built, before the body is streamed to
        // the client.
        testHolder =
                statisticsService.increaseOpenCount(pdf.getId(), HttpUtils.parseProperClientIp(req), HttpUtils.userAgent(req));
        return new ResponseEntity<>(result, headers, HttpStatus.OK);
    }
}
