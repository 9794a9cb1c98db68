/*
 * Returns a document's outline at /v4/documents/{streamdocsId}/outline, where the path pattern
 * accepts digits only and the id arrives already bound as a PdfResource. OutlineService finds the
 * outlines, and ResponseProvider.respondAlongCache builds the reply from the request, the response
 * and that result.
 */
package com.seldavex.pdf.sd.outline;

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

@Controller
@RequestMapping("/v4/documents/{streamdocsId:[0-9]+}/outline")
public class OutlineController {
  @Autowired
  private OutlineService outlineService;

  @ResponseBody
  @RequestMapping(value = {}, method = RequestMethod.GET,
    produces = "application/json; charset=utf-8")
  public ResponseEntity<?> fetchOutlines(HttpServletRequest req, HttpServletResponse res,
                                                      @PathVariable("streamdocsId") PdfResource pdf) throws IOException {
    // The outline lookup runs in full before respondAlongCache is called.
    return ResponseProvider.respondAlongCache(req, res, outlineService.findOutlines(pdf));
  }
}
