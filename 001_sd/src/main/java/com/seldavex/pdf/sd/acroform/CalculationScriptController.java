/*
 * Provides create, list, update and delete for calculation scripts under a fixed path; storage and
 * lookup happen in CalculationScriptService. The controller checks that body and name are present,
 * stamps the authenticated user's id on new scripts, and requires an existing script before it
 * updates or deletes. Responses are serialized with one Gson built in the constructor, which omits
 * the script's user and writes longs as strings. The POST routes delegate to the PUT and DELETE
 * handlers so that both forms behave the same.
 */
package com.seldavex.pdf.sd.acroform;

import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.lang.StreamDocsAuthentication;
import com.seldavex.pdf.sd.user.User;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.LongSerializationPolicy;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v4/documents/calculation-scripts")
public class CalculationScriptController {

  @Autowired
  private CalculationScriptService calculationScriptService;
  /**
   * Built once in the constructor and shared by list and create; only toJson is ever called on it.
   */
  private final Gson gson;

  CalculationScriptController() {
    // Keep the script's user out of serialized output
    ExclusionStrategy userExclusion = new ExclusionStrategy() {
      public boolean shouldSkipField(FieldAttributes f) {
        // Matches only a field named "user" declared on CalculationScript itself; a "user" field
        // on any other class is still written.
        return (f.getDeclaringClass() == CalculationScript.class && "user".equals(f.getName()));
      }

      public boolean shouldSkipClass(Class<?> clazz) {
        return false;
      }
    };
    // Serialize long values as strings
    this.gson = new GsonBuilder()
        .setLongSerializationPolicy(LongSerializationPolicy.STRING)
        .addSerializationExclusionStrategy(userExclusion)
        .create();
  }

  @RequestMapping(method = RequestMethod.GET, produces = "application/json; charset=UTF-8")
  @ResponseBody
  public ResponseEntity<String> list(@RequestParam(required = false) String userId) {
    // The userId query parameter is optional, and when it is absent getList receives null; "42"
    // becomes 42L, while a non-numeric value makes Long.parseLong throw NumberFormatException.
    List<CalculationScript> list = calculationScriptService.getList(
        userId == null ? null : Long.parseLong(userId));
    return new ResponseEntity<>(gson.toJson(list), HttpStatus.OK);
  }

  @RequestMapping(method = RequestMethod.POST, produces = "application/json; charset=UTF-8")
  @ResponseBody
  public ResponseEntity<String> create(@RequestBody Map<String, String> requestBody) {
    String body = requestBody.get("body");
    String name = requestBody.get("name");
    String description = requestBody.get("description");

    // Body and name are required, but description is never checked and may be null when the key is
    // missing.
    if (StringUtils.isEmpty(body) || StringUtils.isEmpty(name)) {
      throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT);
    }

    CalculationScript calculationScript = new CalculationScript();
    calculationScript.setBody(body);
    calculationScript.setName(name);
    calculationScript.setDescription(description);
    // This must run before create so that the stored script carries its owner.
    enrichUser(calculationScript);

    calculationScriptService.create(calculationScript);

    // Serializes the same object that was passed to create, read after the call returns, with the
    // user field excluded by the custom Gson.
    return new ResponseEntity<>(gson.toJson(calculationScript), HttpStatus.CREATED);
  }

  /**
   * Sets an owner only when the current authentication is a StreamDocsAuthentication, so a null or
   * different authentication leaves the user unset. The User it attaches is a new object holding
   * only the id.
   */
  private void enrichUser(CalculationScript calculationScript) {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    if (authentication instanceof StreamDocsAuthentication) {
      Long userId = ((StreamDocsAuthentication) authentication).getUser().getId();
      User user = new User();
      user.setId(userId);
      calculationScript.setUser(user);
    }
  }

  @RequestMapping(value = "/{id:[0-9]+}", method = RequestMethod.PUT)
  @ResponseBody
  public ResponseEntity<String> update(@PathVariable Long id,
      @RequestBody Map<String, String> requestBody) {
    String body = requestBody.get("body");
    String name = requestBody.get("name");
    String description = requestBody.get("description");

    if (StringUtils.isEmpty(body) || StringUtils.isEmpty(name)) {
      throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT);
    }

    // The script must exist before the argument check passes on to fetch, otherwise DB_NOTFOUND is
    // thrown; the update replaces body, name and description but leaves the stored user as
    // fetched.
    CalculationScript fetched = this.calculationScriptService.fetch(id);
    if (null == fetched) {
      throw new StreamDocsException(SdErrors.DB_NOTFOUND);
    }

    fetched.setBody(body);
    fetched.setName(name);
    // A request without "description" clears it, because Map.get returns null for a missing key.
    fetched.setDescription(description);
    calculationScriptService.update(fetched);
    return new ResponseEntity<>(HttpStatus.NO_CONTENT);
  }

  @RequestMapping(value = "/{id:[0-9]+}/put", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<String> putUpdate(@PathVariable Long id,
      @RequestBody Map<String, String> requestBody) {
    return update(id, requestBody);
  }

  @RequestMapping(value = "/{id:[0-9]+}", method = RequestMethod.DELETE)
  @ResponseBody
  public ResponseEntity<String> delete(@PathVariable Long id) {
    // Deleting an unknown id raises DB_NOTFOUND instead of reaching the service.
    CalculationScript fetched = this.calculationScriptService.fetch(id);
    if (null == fetched) {
      throw new StreamDocsException(SdErrors.DB_NOTFOUND);
    }
    calculationScriptService.delete(fetched);
    return new ResponseEntity<>(HttpStatus.NO_CONTENT);
  }

  @RequestMapping(value = "/{id:[0-9]+}/delete", method = RequestMethod.POST)
  @ResponseBody
  public ResponseEntity<String> deletePostMethodWrapper(@PathVariable Long id) {
    return delete(id);
  }

}
