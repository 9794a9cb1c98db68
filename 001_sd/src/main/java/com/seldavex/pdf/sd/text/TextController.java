/*
 * Serves text taken from a stored PDF under /v4/documents/{id}/texts: per-page JSON text or TTS
 * script, plain text of one page or the whole document, and a text search. Each handler gets the
 * document as a PdfResource bound from the numeric path id and passes the work to TextService. The
 * file-based results go to ResponseProvider.respondAlongCache, while the search result string is
 * returned directly with status 200. getPageText and getEntireText both answer GET /{pageNo}, and
 * Spring picks between them by matching the client's Accept header against their JSON or
 * plain-text produces value.
 */
package com.seldavex.pdf.sd.text;

import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.restapi.ResponseProvider;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/v4/documents/{streamdocsId:[0-9]+}/texts")
public class TextController {
    @Autowired
    private TextService textService;

    /**
     * Extract PDF page text, or the page script when the client asks for TTS support
     */
    @RequestMapping(value = "/{pageNo}", method = RequestMethod.GET, params = {}, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<?> getPageText(HttpServletRequest req, HttpServletResponse res,
                                         @PathVariable("streamdocsId") PdfResource pdf,
                                         @PathVariable("pageNo") String pageIdx) throws IOException {
        File cacheFile = null;
        // The header is compared case-insensitively, so "TRUE" also selects the script. A missing
        // header makes the comparison false, and the request then falls back to the regular page
        // text.
        if("true".equalsIgnoreCase(req.getHeader("tts-support"))) {
            cacheFile = textService.findPageScript(pdf, pageIdx);
        } else {
            cacheFile = textService.findPageText(pdf, pageIdx);
        }
        return ResponseProvider.respondAlongCache(req, res, cacheFile);
    }

    /**
     * Extract PDF plain text of all pages, or of one page when a numeric page number is given
     */
    @RequestMapping(value = {"", "/{pageNo}"}, method = RequestMethod.GET, params = {}, produces = "text/plain; charset=utf-8")
    @ResponseBody
    public ResponseEntity<?> getEntireText(HttpServletRequest req, HttpServletResponse res,
                                               @PathVariable("streamdocsId") PdfResource pdf,
                                                @PathVariable Map<String, String> pathVariables) throws IOException {
        String pageNo = pathVariables.get("pageNo");
        // A blank or non-numeric page segment widens the request to the whole document. For
        // example, /texts/7 extracts page 7, while /texts/abc or the bare /texts route extracts
        // "all". The bare route puts no pageNo entry in the map.
        if(StringUtils.isBlank(pageNo) || !StringUtils.isNumeric(pageNo)) {
            pageNo = "all";
        }
        return ResponseProvider.respondAlongCache(req, res,
                textService.extractPlainText(pdf, pageNo, false));
    }

    /**
     * Search text with params
     */
    @RequestMapping(value = {}, method = RequestMethod.GET, params = {"query", "caseSensitive", "regex", "range"}, produces = "application/json; charset=UTF-8")
    @ResponseBody
    public ResponseEntity<String> searchText(HttpServletRequest req, HttpServletResponse res,
                                             @PathVariable("streamdocsId") PdfResource pdf,
                                             String query, Boolean caseSensitive, Boolean regex, String range)
                                             throws UnsupportedEncodingException, IOException {
        // Spring has already decoded the bound query. It is decoded once more as UTF-8, so percent
        // escapes still left in the value are resolved and any '+' becomes a space. A malformed
        // escape makes URLDecoder throw IllegalArgumentException before the search runs.
        String searchResult = textService.searchText(pdf, URLDecoder.decode(query, "UTF-8"),
                caseSensitive, regex, range);

        return new ResponseEntity(searchResult, HttpStatus.OK);
    }
}
