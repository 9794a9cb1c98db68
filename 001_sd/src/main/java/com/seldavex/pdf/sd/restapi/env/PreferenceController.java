/*
 * REST endpoints under /v4/preference for view and watermark preferences. View preferences can be
 * read by anyone and saved or reset only by admins, and the raw request body goes straight to
 * ViewPreferenceService. Watermark preferences are fetched by type and converted with
 * SdRestConverters, which also uses the request. An update edits the stored preference in place,
 * saves it and then clears the service caches. Each POST ".../put" or ".../delete" route calls the
 * matching PUT or DELETE handler.
 */
package com.seldavex.pdf.sd.restapi.env;

import com.seldavex.common.util.Is;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.seldavex.pdf.sd.env.ViewPreferenceService;
import com.seldavex.pdf.sd.env.WatermarkPreference;
import com.seldavex.pdf.sd.env.WatermarkPreferenceService;
import com.seldavex.pdf.sd.restapi.ResponseProvider;
import com.seldavex.pdf.sd.restapi.SdRestConverters;
import com.seldavex.pdf.sd.security.AdminOnly;
import com.seldavex.pdf.sd.security.PermitAll;
import com.seldavex.pdf.sd.watermark.WatermarkType;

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
@RequestMapping(value = "/v4/preference")
public class PreferenceController {

  @Autowired
  private ViewPreferenceService viewPreferenceService;
  @Autowired
  private WatermarkPreferenceService watermarkService;
  @Autowired
  private SdRestConverters sdRestConverters;

  @RequestMapping(value = "/view", method = RequestMethod.GET, produces = "application/json; charset=UTF-8")
  @ResponseBody
  @PermitAll
  public ResponseEntity<String> fetchViewPreferences() {
    // Returns whatever the service yields as the response body, unchanged.
    return new ResponseEntity(viewPreferenceService.fetch(), HttpStatus.OK);
  }

  @RequestMapping(value = "/view", method = RequestMethod.POST, produces = "application/json; charset=UTF-8")
  @ResponseBody
  @AdminOnly
  public ResponseEntity<String> createViewPreferences(@RequestBody String viewPreference) throws IOException {
    // The body is handed over as a raw string, and the saved result is echoed back.
    return new ResponseEntity(viewPreferenceService.save(viewPreference), HttpStatus.OK);
  }

  @RequestMapping(value = "/view/all", method = RequestMethod.DELETE, produces = "application/json; charset=UTF-8")
  @ResponseBody
  @AdminOnly
  public ResponseEntity<?> initViewPreferences() throws IOException {
    // Removes the stored view preferences and answers 204.
    viewPreferenceService.delete();
    return ResponseProvider.NO_CONTENT;
  }

  @RequestMapping(value = "/view/all/delete", method = RequestMethod.POST, produces = "application/json; charset=UTF-8")
  @ResponseBody
  @AdminOnly
  public ResponseEntity<?> deleteInitViewPreferences() throws IOException {
    return initViewPreferences();
  }

  @RequestMapping(value = "/watermark", method = RequestMethod.GET, produces = "application/json; charset=UTF-8")
  @ResponseBody
  @PermitAll
  public ResponseEntity<String> fetchWatermarkPreference(HttpServletRequest req, @RequestParam WatermarkType type) throws IOException {
    // A type that Is.empty treats as empty is refused with 400 before the service is consulted.
    if (Is.empty(type)) {
      return new ResponseEntity("Watermark Type is not found.", HttpStatus.BAD_REQUEST);
    }

    WatermarkPreference preference = watermarkService.fetchWatermarkByType(type);

    // The map is converted to JSON here, unlike the view routes, which return service strings
    // directly.
    return new ResponseEntity(SdJsons.toIsoJson(sdRestConverters.watermarkPreferencesToMap(preference, req)), HttpStatus.OK);
  }

  @RequestMapping(value = "/watermark", method = RequestMethod.PUT, produces = "application/json; charset=UTF-8")
  @ResponseBody
  @AdminOnly
  public ResponseEntity<String> updateWatermarkPreference(HttpServletRequest req, @RequestBody WatermarkPreferenceDto dto) throws IOException {

    WatermarkType type = dto.getType();
    // Fields from the DTO are applied onto the stored preference for this type rather than
    // replacing it.
    WatermarkPreference preference = watermarkService.fetchWatermarkByType(type);

    // Only the FILE type takes the enabled flag from the request; for other types the stored flag
    // is left as it is.
    if (WatermarkType.FILE == type) {
      //noinspection ConstantConditions
      preference.setEnabled(dto.getEnabled());
    }

    String json = dto.getJson();
    // A null or empty json keeps the stored value, so a client can change only the enabled flag.
    if (null != json && !json.isEmpty()) {
      preference.setValue(json);
    }
    watermarkService.update(preference);
    // Clearing the caches after the update keeps later fetches through the service from serving
    // the old value.
    watermarkService.removeCaches();

    return new ResponseEntity(SdJsons.toIsoJson(sdRestConverters.watermarkPreferencesToMap(preference, req)), HttpStatus.OK);
  }

  @RequestMapping(value = "/watermark/put", method = RequestMethod.POST, produces = "application/json; charset=UTF-8")
  @ResponseBody
  @AdminOnly
  public ResponseEntity<String> putUpdateWatermarkPreference(HttpServletRequest req, @RequestBody WatermarkPreferenceDto dto) throws IOException {
    // POST alias of the PUT route, with the same body and response.
    return updateWatermarkPreference(req, dto);
  }

  /**
   * JSON request body for the watermark update: type picks the preference, enabled applies only to
   * FILE, and json, when non-empty, replaces the stored value.
   */
  static class WatermarkPreferenceDto {
    private WatermarkType type;
    private Boolean enabled;
    private String json;

    public WatermarkType getType() {
      return type;
    }

    public void setType(WatermarkType type) {
      this.type = type;
    }

    public Boolean getEnabled() {
      return enabled;
    }

    public void setEnabled(Boolean enabled) {
      this.enabled = enabled;
    }

    public String getJson() {
      return json;
    }

    public void setJson(String json) {
      this.json = json;
    }
  }

}
