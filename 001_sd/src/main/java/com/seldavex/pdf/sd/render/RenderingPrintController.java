/*
 * Handles printing, which is guarded by a "dejavu" token. The dejavu endpoint records the caller's
 * Referer, remote host and User-Agent as a Dejavu, stores it, and returns its id as the token.
 * Print-image and post-print requests must present that token, and validateDejavu accepts them
 * only when the stored Dejavu equals one rebuilt from the current request. So the token has to be
 * fetched first, then pages are printed, and post-print records the print in the statistics.
 */
package com.seldavex.pdf.sd.render;

import com.seldavex.common.util.AESUtils;
import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.acl.Dejavu;
import com.seldavex.pdf.sd.acl.DejavuService;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.restapi.HttpUtils;
import com.seldavex.pdf.sd.restapi.ResponseProvider;
import com.seldavex.pdf.sd.statistics.StatisticsService;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The class has no class-level mapping, so each handler gives its full path.
 */
@Controller
class RenderingPrintController {
    @Autowired
    private StatisticsService statisticsService;
    @Autowired
    private DejavuService dejavuService;
    @Autowired
    private RenderingService renderingService;

    @ResponseBody
    @RequestMapping(value = "/v4/documents/{streamdocsId:[0-9]+}/acl/dejavu", method = RequestMethod.GET,
                    produces = "application/json; charset=utf-8")
    ResponseEntity<String> dejavu(HttpServletRequest req, HttpServletResponse res,
                                  @PathVariable("streamdocsId") String streamdocsId) {
        // A missing or empty Referer is rejected with BUSINESS_INVALID_ARGUMENT, because the
        // Referer is part of what the token is later matched against.
        String referer = req.getHeader("Referer");
        if(null != referer && !referer.isEmpty()) {
            Dejavu dejavu = dejavuService.build(referer, req.getRemoteHost(), req.getHeader("User-Agent"));
            // The path pattern allows digits only, but a digit string too long for a long makes
            // Long.valueOf throw NumberFormatException.
            dejavu.setStreamdocsId(Long.valueOf(streamdocsId));
            dejavuService.create(dejavu);
            // The JSON is built by hand; for an id of 57 the body is {"token": "57"}.
            return new ResponseEntity<>(
                    new StringBuilder(32).append("{\"token\": \"")
                            .append(dejavu.getId())
                            .append("\"}")
                            .toString()
                    , HttpStatus.OK);
        }
        else {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("missing 'referer' header");
        }
    }

    @ResponseBody
    @RequestMapping(value = "/v4/documents/{streamdocsId:[0-9]+}/renderings/{page-no}/print",
        method = RequestMethod.GET, params = {"jpegQuality", "renderAnnots", "dejavu"},
        produces = "application/octet-stream; charset=utf-8")
    ResponseEntity<?> extractPrintImage(HttpServletRequest req, HttpServletResponse res,
            @PathVariable("streamdocsId") PdfResource pdf,
            @PathVariable("page-no") String pageIdx,
            RenderingParam param) {
        // A non-null result is an error response that goes straight back to the client; null means
        // the token passed.
        ResponseEntity<?> validationResultResponse = validateDejavu(req, param.getDejavu());

        if (validationResultResponse != null)
            return validationResultResponse;
        // In print mode, calculatePrintZoom picks a zoom that depends on whether the client is IE,
        // and optimizeResolution turns that zoom, passed as a decimal string, into the rendering
        // resolution.
        param.setPrintMode(true)
                .setPage(pageIdx)
                .setImageFormat(renderingService.getRenderingExtension())
                .setResolution(renderingService.optimizeResolution(pdf, pageIdx,
                        Integer.toString(renderingService.calculatePrintZoom(HttpUtils.isIe(req)))));

        File cacheFile = renderingService.render(pdf, param, false);
        res.addHeader("x-streamdocs-content-type", "rendering/" + param.getImageFormat());
        // Print images always pass false here, whatever image-type header is sent.
        return ResponseProvider.respondAlongCache(req, res, cacheFile, HttpStatus.OK, false);
    }

    @ResponseBody
    @RequestMapping(value="/v4/documents/{streamdocsId:[0-9]+}/renderings/post-print",
        method = RequestMethod.GET, params = {"dejavu"})
    ResponseEntity<?> increasePrintCount(HttpServletRequest req, String dejavu,
                                         @PathVariable("streamdocsId") String streamdocsId,
                                         @RequestParam(required = false) String originalId){
        ResponseEntity<?> validationResultResponse = validateDejavu(req, dejavu);
        if(validationResultResponse != null)
            return validationResultResponse;
        // A non-empty originalId takes precedence over the path id; a non-numeric value is
        // decrypted with AESUtils before Long.parseLong. For example, with no originalId and a
        // path id of 42, the id 42 is counted directly.
        streamdocsId = StringUtils.isNotEmpty(originalId) ? originalId : streamdocsId;
        streamdocsId = StringUtils.isNotNumeric(streamdocsId) ? AESUtils.decrypt(streamdocsId) : streamdocsId;
        // The count is stored together with the client IP worked out by parseProperClientIp and
        // the User-Agent.
        statisticsService.increasePrintCount(Long.parseLong(streamdocsId), HttpUtils.parseProperClientIp(req), HttpUtils.userAgent(req));
        return ResponseProvider.OK;
    }

    /**
     * Returns null on success. Otherwise it returns 400 for a missing or empty token, 404 when no
     * stored Dejavu has that id, and 401 when the stored one differs from one rebuilt from this
     * request. A non-numeric token makes Long.parseLong throw instead of returning 400.
     */
    private ResponseEntity<?> validateDejavu(HttpServletRequest req, String dejavu) {
        if(null == dejavu || dejavu.isEmpty()) {
            return new ResponseEntity(HttpStatus.BAD_REQUEST);
        }

        Dejavu dejavuInstance = dejavuService.fetch(Long.parseLong(dejavu));
        if (dejavuInstance == null) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

        // The servlet getHeader lookup ignores letter case, so "referer" here reads the same
        // header as "Referer" in dejavu; whether the two match is decided by Dejavu.equals.
        Dejavu requestDejavu = dejavuService.build(req.getHeader("referer"), req.getRemoteHost(), req.getHeader("User-Agent"));
        if (!dejavuInstance.equals(requestDejavu)) {
            return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
        }

        return null;
    }
}
