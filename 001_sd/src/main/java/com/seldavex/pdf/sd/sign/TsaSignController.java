/*
 * Serves POST /v4/documents/{id}/tsa/{command} by looking the command up in a fixed table and
 * running the matching TsaSignService call on the document bound from the id. The constructor
 * fills the table with verify and sign, and each entry turns the PdfResource into a result map
 * that is returned as JSON.
 */
package com.seldavex.pdf.sd.sign;

import com.seldavex.common.lang.Mappable;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.SdJsons;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 이름: {@link TsaSignController}
 */
@Controller
@RequestMapping({"/v4/documents"})
public class TsaSignController {
	@Autowired private TsaSignService tsaService;
	
	// Written only in the constructor and only read afterwards, so its keys are the complete set
	// of accepted commands.
	private final Map<String, Mappable<PdfResource, Map<?, ?>>> commands = new HashMap<>();
	
	TsaSignController() {
		// The anonymous classes read tsaService when map runs, not when built, because Spring
		// fills the field only after the constructor.
		commands.put("verify", new Mappable<PdfResource, Map<?,?>>() {
			@Override public Map<?, ?> map(PdfResource input) {
				return tsaService.getVerifiedInfo(input);
			}
		});
		
		commands.put("sign", new Mappable<PdfResource, Map<?,?>>() {
			@Override public Map<?, ?> map(PdfResource input) {
				return tsaService.applySignature(input);
			}
		});
	}
	
	@RequestMapping(value="/{streamdocsId:[0-9]+}/tsa/{command}", method=RequestMethod.POST, produces="application/json; charset=utf-8")
	public @ResponseBody ResponseEntity<String> applySignature(@PathVariable("streamdocsId") PdfResource pdf, @PathVariable("command") String command) {
		// Lookup is case-sensitive: "verify" matches, "Verify" does not and is rejected below.
		Mappable<PdfResource, Map<?, ?>> mappable = commands.get(command);
		if (null == mappable) {
			throw new StreamDocsException(SdErrors.BUSINESS_FEATURE_UNSUPPORTED).snapshot("command", command);
		}
		
		return new ResponseEntity<>(SdJsons.toIsoJson(mappable.map(pdf)), HttpStatus.OK);
	}
}
