/*
 * Exposes GET /v4/fonts, answering 200 with the font list JSON string from FontService; both the
 * bare path and the path with a trailing slash match.
 */
package com.seldavex.pdf.sd.restapi.env;

import com.seldavex.pdf.sd.font.FontService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/v4/fonts")
public class FontController {
  @Autowired
  FontService fontService;

  @RequestMapping(value = {"", "/"}, method = RequestMethod.GET, produces = "application/json; charset=UTF-8")
  @ResponseBody
  public ResponseEntity<String> readFontList() {
    // The service already returns serialized JSON, so it is passed through without conversion.
    String json = fontService.getAvailableFontList();
    return new ResponseEntity(json, HttpStatus.OK);
  }

}
