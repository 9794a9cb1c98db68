/*
 * Exposes AcroForm field operations for one document, addressed by a numeric id in the path:
 * listing fields, reading field data as XFDF, applying XFDF, and flattening. Each handler does
 * only request parsing and response wrapping; the injected AcroformService does the work, and any
 * exception it throws propagates out of the handler unchanged. The POST routes forward to the
 * PATCH and PUT handlers, so both verbs share one code path. Handlers bind the id either as a
 * PdfResource or as the raw String.
 */
package com.seldavex.pdf.sd.acroform;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.seldavex.pdf.sd.restapi.ResponseProvider;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v4/documents/{streamdocsId:[0-9]+}/acroform-fields")
public class AcroformController {

  @Autowired
  private AcroformService acroformService;

  @Deprecated
  @RequestMapping(method = RequestMethod.GET, produces = "application/json; charset=UTF-8")
  @ResponseBody
  public ResponseEntity<?> extractAcroformFields(HttpServletRequest req, HttpServletResponse res,
      @PathVariable("streamdocsId") PdfResource pdf) {
    // Unlike the XFDF handlers, the service result goes through
    // ResponseProvider.respondAlongCache, which also receives the request and response, rather
    // than being wrapped in a plain 200 entity.
    return ResponseProvider.respondAlongCache(req, res, acroformService.extractAcroforms(pdf, false));
  }

  @RequestMapping(value = "/xfdf", method = RequestMethod.GET, produces = "application/json; charset=UTF-8")
  @ResponseBody
  public ResponseEntity<?> extractAcroformDataToXfdf(HttpServletRequest req, HttpServletResponse res,
      @PathVariable("streamdocsId") String streamdocsId) {
    // Returns 200 with whatever the service produced whenever extractAcroformData returns without
    // throwing.
    return new ResponseEntity(acroformService.extractAcroformData(streamdocsId), HttpStatus.OK);
  }

  @RequestMapping(value = "/xfdf", method = RequestMethod.PATCH, produces = "application/json; charset=UTF-8")
  @ResponseBody
  public ResponseEntity<?> applyAcroformDataUsingXfdf(HttpServletRequest req,
      HttpServletResponse res,
      @PathVariable("streamdocsId") String streamdocsId,
      @RequestBody String xfdf) {
    acroformService.applyAcroformData(streamdocsId, xfdf);
    // Success carries no body; a 204 therefore only means applyAcroformData returned normally.
    return new ResponseEntity(HttpStatus.NO_CONTENT);
  }

  // POST alternative for clients that cannot send PATCH
  @RequestMapping(value = "/xfdf/patch", method = RequestMethod.POST, produces = "application/json; charset=UTF-8")
  @ResponseBody
  public ResponseEntity<?> patchApplyAcroformDataUsingXfdf(HttpServletRequest req,
      HttpServletResponse res,
      @PathVariable("streamdocsId") String streamdocsId,
      @RequestBody String xfdf) {
    // The request and response are passed along only to match the target signature.
    return applyAcroformDataUsingXfdf(req, res, streamdocsId, xfdf);
  }

  @RequestMapping(value = "/flatten", method = RequestMethod.PUT)
  @ResponseBody
  public ResponseEntity<String> flattenAcroformFieldValues(
      @PathVariable("streamdocsId") PdfResource pdf,
      @RequestBody String body) {
    // The body must be a JSON object; it is read into a raw HashMap, and a missing "annots" or
    // "task" key reaches the service as null.
    HashMap<String, String> map = SdJsons.ISO_GSON.fromJson(body, HashMap.class);
    String annots = map.get("annots");
    String task = map.get("task");
    acroformService.flattenAcroformFields(pdf,annots, task);
    return new ResponseEntity(HttpStatus.NO_CONTENT);
  }

  // POST alternative for clients that cannot send PUT
  @RequestMapping(value = "/flatten/put", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<String> putFlattenAcroformFieldValues(HttpServletRequest req,
      HttpServletResponse res, @PathVariable("streamdocsId") PdfResource pdf,
      @RequestBody String body) {
    // The body goes through as the original string, so it is parsed once, in the PUT handler.
    return flattenAcroformFieldValues(pdf, body);
  }
}
