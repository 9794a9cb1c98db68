/*
 * Exposes license status, registration and deactivation under /v4/license, with every route
 * answering POST. The work is delegated to the injected StreamdocsLicense. The status reply is
 * built as a map and serialized with the injected Gson.
 */
package com.seldavex.pdf.sd.license;

import com.seldavex.common.util.StringUtils;
import com.seldavex.license.LicenseTier;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.restapi.ResponseProvider;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v4/license")
public class LicenseController {

	@Autowired
	private StreamdocsLicense streamdocsLicense;
	@Autowired
	private Gson gson;

	@RequestMapping(value="/info", method=RequestMethod.POST, produces="application/json; charset=utf-8")
	@ResponseBody public ResponseEntity<?> info (HttpServletRequest req, HttpServletResponse res) {
		Map<String, Object> responseBody = new HashMap<>();
		LicenseTier licenseTier = this.streamdocsLicense.getLicenseTier();
		String deactivateCode = this.streamdocsLicense.getDeactivateCode();

		// "tier" is always present. "register" is added only for the DEMO tier, and "deactivate"
		// only when a code exists. For example, DEMO with an empty code gives only "tier" and
		// "register".
		responseBody.put("tier", licenseTier);
		if(licenseTier == LicenseTier.DEMO) {
			responseBody.put("register", this.streamdocsLicense.generateToken());
		}
		if(StringUtils.isNotEmpty(deactivateCode)) {
			responseBody.put("deactivate", deactivateCode);
		}

		// The JSON is serialized here with Gson and returned as a String with status 200, rather
		// than left to Spring's message conversion.
		return new ResponseEntity<String>(this.gson.toJson(responseBody), HttpStatus.OK);
	}

	@RequestMapping(value="/register", method=RequestMethod.POST, produces="application/json; charset=utf-8")
	@ResponseBody public ResponseEntity<?> register (HttpServletRequest req, HttpServletResponse res,
			@RequestBody String requestBody) throws IOException {
		// Gson reads an untyped Map, so a numeric license value arrives as a Double. For example,
		// {"license":123} becomes the string "123.0".
		Map<?, ?> map = this.gson.fromJson(requestBody, Map.class);
		Object rawlicense = map.get("license");
		String license = null == rawlicense? null : rawlicense.toString();
		// A missing key, a JSON null or an empty string all fail with BUSINESS_INVALID_ARGUMENT
		// before the license is touched.
		if (StringUtils.isEmpty(license))
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("license cannot be empty.");
		this.streamdocsLicense.registerLicense(license);
		return ResponseProvider.NO_CONTENT;
	}

	@RequestMapping(value="/deactive", method=RequestMethod.POST, produces="application/json; charset=utf-8")
	@ResponseBody public ResponseEntity<?> deactive (HttpServletRequest req, HttpServletResponse res) throws IOException {
		this.streamdocsLicense.deactivateLicense();
		// Answers 200 via ResponseProvider.OK, unlike register, which answers NO_CONTENT.
		return ResponseProvider.OK;
	}
}
