package com.seldavex.pdf.sd.annot;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.restapi.ResponseProvider;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * An annotation restful api controller.
 *
 */
@Controller
@RequestMapping("/v4/documents/{streamdocsId:[0-9]+}/annotations")
class AnnotationController {
    @Autowired
    private AnnotationService annotationService;

    /**
     * Extract an annotation informations of all pages or the given range pages of an document.
     *
     * @param req    the HttpServletRequest
     * @param res    the HttpServletResponse
     * @param pdf    the PdfResource
     * @param range  the given range. It provides as a string in the PathVariable of request-mapping ("/{range}").
     * @return the list of pages with its annotations
     * @throws IOException if an I/O error occurs while responding.
     */
    @RequestMapping(value = "/{range}", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<?> extractPageAnnotations(
            HttpServletRequest req,
            HttpServletResponse res,
            @PathVariable("streamdocsId") PdfResource pdf,
            @PathVariable("range") String range
    ) throws IOException {
        return ResponseProvider.respondAlongCache(req, res, annotationService.findPageAnnotations(pdf, range));
    }
}
