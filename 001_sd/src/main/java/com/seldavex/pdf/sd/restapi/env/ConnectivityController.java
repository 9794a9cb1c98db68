/*
 * Admin-only REST endpoints under /v4/connectivities that list, register, modify, change the
 * authentication of, and remove stored connectivities. Forms pass through ConnectivityBuilder,
 * which may write an uploaded certificate to disk, before they reach ConnectivityService. Each
 * connectivity returned goes through secureResponse, so passwords and certificate paths are
 * blanked before JSON serialization. The ".../put" and ".../delete" POST routes run the same logic
 * as the modify and DELETE routes.
 */
package com.seldavex.pdf.sd.restapi.env;

import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.seldavex.pdf.sd.env.Connectivity;
import com.seldavex.pdf.sd.env.ConnectivityService;
import com.seldavex.pdf.sd.restapi.ResponseProvider;
import com.seldavex.pdf.sd.security.AdminOnly;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v4/connectivities")
public class ConnectivityController {

  @Autowired
  private ConnectivityService connectivityService;

  @RequestMapping(value = {}, method = RequestMethod.GET, produces = "application/json; charset=utf-8")
  @ResponseBody
  @AdminOnly
  public ResponseEntity<String> getConnectivities() {

    List<Connectivity> connectivities = connectivityService.fetchAll();
    // Blanks the sensitive fields on each fetched object in place before the list is serialized.
    for (Connectivity connectivity : connectivities) {
      secureResponse(connectivity);
    }
    return new ResponseEntity(SdJsons.toIsoJson(connectivities), HttpStatus.OK);
  }

  @RequestMapping(value = {}, method = RequestMethod.POST, produces = "application/json; charset=utf-8")
  @ResponseBody
  @AdminOnly
  public ResponseEntity<String> registerConnectivity(@ModelAttribute ConnectivityFormMultipart form) throws IOException {

    // Builds the entity from the form, registers it, strips secrets from the returned entity and
    // answers 201 Created.
    return new ResponseEntity(SdJsons.toIsoJson(secureResponse(connectivityService.registerConnectivity(new ConnectivityBuilder(form).build()))), HttpStatus.CREATED);
  }

  @RequestMapping(value = "/{aliasKey}/put", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
  @ResponseBody
  @AdminOnly
  public ResponseEntity<String> putModifyConnectivity(@ModelAttribute ConnectivityFormMultipart form, @PathVariable("aliasKey") String aliasKey) throws IOException {

    // aliasKey names the existing entry, and the rebuilt form supplies its new values.
    return new ResponseEntity(SdJsons.toIsoJson(secureResponse(connectivityService.modifyConnectivity(aliasKey, new ConnectivityBuilder(form).build()))), HttpStatus.OK);
  }

  @RequestMapping(value = "/{aliasKey}/authentication/put", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
  @ResponseBody
  @AdminOnly
  public ResponseEntity<String> putModifyConnectivityAuthentication(@ModelAttribute ConnectivityFormMultipart form, @PathVariable("aliasKey") String aliasKey) throws IOException {

    // Same flow as the modify route, but handed to the authentication-specific service call.
    return new ResponseEntity(SdJsons.toIsoJson(secureResponse(connectivityService.modifyConnectivityAuthentication(aliasKey, new ConnectivityBuilder(form).build()))), HttpStatus.OK);
  }

  @RequestMapping(value = "/{aliasKey}", method = RequestMethod.DELETE, produces = "application/json; charset=utf-8")
  @ResponseBody
  @AdminOnly
  public ResponseEntity<?> removeConnectivity(@PathVariable("aliasKey") String aliasKey) {

    // An unknown alias raises DB_NOTFOUND rather than doing nothing; a successful removal answers
    // 204 with no body.
    Connectivity connectivity = connectivityService.fetchByAlias(aliasKey);
    if (connectivity == null) {
      throw new StreamDocsException(SdErrors.DB_NOTFOUND);
    }

    connectivityService.removeConnectivity(connectivity);

    return ResponseProvider.NO_CONTENT;
  }

  @RequestMapping(value = "/{aliasKey}/delete", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
  @ResponseBody
  @AdminOnly
  public ResponseEntity<?> removeDeleteConnectivity(@PathVariable("aliasKey") String aliasKey) {

    // POST alias of the DELETE route, with identical behavior.
    return removeConnectivity(aliasKey);
  }

  /**
   * Mutates and returns the same object so it can wrap service results inline; nulling password
   * and certLocation keeps both out of the response.
   */
  private Connectivity secureResponse(Connectivity connectivity) {
    connectivity.setPassword(null);
    connectivity.setCertLocation(null);

    return connectivity;
  }

}
