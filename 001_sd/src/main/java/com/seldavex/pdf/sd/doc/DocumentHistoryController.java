/*
 * Records and lists usage history for one document. A POST parses the JSON body into a
 * DocumentUsageHistory, then overwrites its client address, user agent, detected browser,
 * authenticated user name and document id with values taken from the request, so those fields in
 * the body are ignored. The stored entity is returned as JSON with 201 Created. A GET returns that
 * document's histories as JSON, ordered by creation time.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.util.FormatUtils;
import com.seldavex.pdf.sd.core.util.Browsers;
import com.seldavex.pdf.sd.history.DocumentUsageHistory;
import com.seldavex.pdf.sd.history.DocumentUsageHistoryService;
import com.seldavex.pdf.sd.restapi.HttpUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v4/documents/{streamdocsId:[0-9]+}/footprint")
class DocumentHistoryController {
    @Autowired
    private DocumentUsageHistoryService documentHistoryService;

    /**
     * An empty value maps the method to the class-level path itself.
     */
    @RequestMapping(value = {}, method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    ResponseEntity<String> createHistory(
            HttpServletRequest req,
            @PathVariable("streamdocsId") String streamdocsId,
            @RequestBody String body
    ) {
        DocumentUsageHistory history = FormatUtils.fromJson(body, DocumentUsageHistory.class);
        history.setHostname(HttpUtils.parseProperClientIp(req));
        history.setUserAgent(HttpUtils.userAgent(req));
        // Reads the user agent stored just above, so it must follow setUserAgent.
        history.setBrowser(Browsers.detect(history.getUserAgent()));
        history.setUserId(SecurityContextHolder.getContext().getAuthentication().getName());
        // The path pattern admits only digits, yet a digit string too long for a long still makes
        // parseLong throw NumberFormatException.
        history.setPdfResourceId(Long.parseLong(streamdocsId));

        DocumentUsageHistory entity = documentHistoryService.create(history);
        return new ResponseEntity<>(FormatUtils.toJson(entity), HttpStatus.CREATED);
    }

    @RequestMapping(value = {}, method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    ResponseEntity<String> fetchHistories(@PathVariable("streamdocsId") String streamdocsId) {
        return new ResponseEntity<>(FormatUtils.toJson(
                documentHistoryService.fetchByPdfResourceIdOrderedByCreatedAt(streamdocsId)
        ), HttpStatus.OK);
    }
}
