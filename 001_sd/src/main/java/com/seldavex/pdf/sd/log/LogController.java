/*
 * Lists, downloads and deletes server log files under /v4/logs, and hands all file work to
 * LogService. Listing turns the optional date strings into range bounds through CommonCriteria,
 * passes the paging and sort settings through unchanged, and writes the service's map out as JSON.
 * Download checks the access token from the query string before it resolves any file. Delete reads
 * a JSON body and removes the named logs one at a time.
 */
package com.seldavex.pdf.sd.log;

import com.seldavex.pdf.sd.common.CommonCriteria;
import com.seldavex.pdf.sd.core.AuthService;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.seldavex.pdf.sd.restapi.ResponseProvider;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v4/logs")
public class LogController {
  @Autowired
  private LogService logService;
  @Autowired
  private Gson gson;
  @Autowired
  private AuthService authService;

  @ResponseBody
  @RequestMapping(value = {}, method = RequestMethod.GET, produces = "application/json; charset=UTF-8")
  public ResponseEntity<String> fetchLogList(@RequestParam(required = false) String startDate,
                                             @RequestParam(required = false) String endDate,
                                             @RequestParam(defaultValue = "0") Integer pageIndex,
                                             @RequestParam(defaultValue = "-1") Integer listingCount,
                                             @RequestParam(defaultValue = "lastModified") String orderBy,
                                             @RequestParam(defaultValue = "false") Boolean ascending) throws IOException {
    // Either date may be left out, and then parseDateFrom and parseDateTo receive null; pageIndex
    // defaults to 0 and listingCount to -1.
    return new ResponseEntity<String>(SdJsons.toJJson(logService.fetchLogMap(
            CommonCriteria.parseDateFrom(startDate), CommonCriteria.parseDateTo(endDate),
            pageIndex, listingCount, orderBy, ascending)), HttpStatus.OK);
  }

  /**
   * @param req   http request
   * @param name  파일명
   * @param accessToken 엑세스 토큰
   * @return 파일 다운로드 결과
   * @throws FileNotFoundException 파일을 찾을 수 없음
   */
  @ResponseBody
  @RequestMapping(value = "/download", method = RequestMethod.GET, produces = "application/octet-stream; charset=UTF-8")
  public ResponseEntity<?> downloadLogFile(HttpServletRequest req, @RequestParam("name") String name,
                                           @RequestParam("accessToken") String accessToken) throws FileNotFoundException {
    // The token is checked first, so a bad token raises BUSINESS_UNAUTHENTICATED before
    // fetchLogFile is ever called.
    if (!authService.isValidAccessToken(accessToken)) {
      throw new StreamDocsException(SdErrors.BUSINESS_UNAUTHENTICATED);
    }
    File logFile = logService.fetchLogFile(name);
    // The download name is taken from the resolved File, not from the raw name parameter.
    return ResponseProvider.downloadEntity(logFile, logFile.getName(), req);
  }

  @ResponseBody
  @RequestMapping(value = "/delete", method = RequestMethod.POST, produces = "application/json; charset=UTF-8")
  public ResponseEntity<?> deleteLogFiles(@RequestBody String body) {
    // The body is expected to look like {"logNames":[{"name":"a.log"},{"name":"b.log"}]}; without
    // a logNames key, get returns null and getAsJsonArray throws.
    JsonObject jsonObject = gson.fromJson(body, JsonObject.class);
    JsonArray jsonArray = jsonObject.get("logNames").getAsJsonArray();
    // Each file is deleted in its own call, so if one deletion throws, the earlier files stay
    // deleted and the later ones are not attempted.
    for (int i = 0; i < jsonArray.size(); i++) {
      JsonObject log = jsonArray.get(i).getAsJsonObject();
      logService.deleteLogFile(log.get("name").getAsString());
    }
    // The same shared NO_CONTENT response comes back whatever the number of files, including an
    // empty array.
    return ResponseProvider.NO_CONTENT;
  }
}
