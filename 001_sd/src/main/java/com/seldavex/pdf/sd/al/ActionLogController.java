/*
 * Stores the action log for a document, taking the raw JSON body plus an optional user id from the
 * path. The body is parsed once only to check that it is valid JSON, and the unparsed string is
 * then handed to ActionLogService. The POST routes mirror the PUT routes and delegate to the same
 * handler.
 */
package com.seldavex.pdf.sd.al;

import com.seldavex.pdf.sd.core.util.SdJsons;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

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
@RequestMapping("/v4/documents/{streamdocsId:[0-9]+}/action-log")
public class ActionLogController {

  @Autowired
  private ActionLogService actionLogService;

  /**
   * One handler serves both routes; binding the path variables as a Map lets it tell whether the
   * userId segment was present.
   */
  @RequestMapping(value = {"", "/{userId}"}, method = RequestMethod.PUT)
  @ResponseBody
  public ResponseEntity<String> saveActionLogs(
      @PathVariable("streamdocsId") String streamdocsId,
      @PathVariable Map<String, String> pathVariables,
      @RequestBody String body
  )
      throws IOException {
    // Parsed only to reject malformed JSON
    SdJsons.ISO_GSON.fromJson(body, HashMap.class);
    // Null when the route without a userId segment matched, for example PUT .../action-log.
    String userId = pathVariables.get("userId");
    // Passes the original body string, not the parsed map, so the service receives exactly what
    // the client sent.
    actionLogService.saveActionLogsAsJson(streamdocsId, body,userId);
    return new ResponseEntity<>(HttpStatus.OK);
  }

  @RequestMapping(value = {"/put", "/{userId}/put"}, method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<String> putSaveActionLogs(
      @PathVariable("streamdocsId") String streamdocsId,
      @PathVariable Map<String, String> pathVariables,
      @RequestBody String body
  )
      throws IOException {
    // The pathVariables map from this route also holds a "userId" entry, or none, so the delegated
    // handler reads it the same way.
    return saveActionLogs(streamdocsId, pathVariables, body);
  }
}
