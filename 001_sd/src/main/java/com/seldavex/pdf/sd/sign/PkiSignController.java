/*
 * Exposes PKI signing endpoints under /v4/documents/{id}/pki, each a POST that answers with JSON.
 * Most handlers bind the numeric id to a PdfResource, pass it with the raw request body to
 * PkiSignService, and wrap the service result as a JSON string. The lock handler instead hands the
 * id as a plain string to PkiPDFLockService. Both inject handlers return one shared success
 * response built in the constructor.
 */
package com.seldavex.pdf.sd.sign;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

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

/**
 * 인증서 서명 API 컨트롤러
 */
@Controller
@RequestMapping({"/v4/documents"})
public class PkiSignController {
	@Autowired private PkiSignService pkiService;
	@Autowired private PkiPDFLockService lockService;
	@Autowired private Gson gson;
	// Holds the JSON of a map with result=true and is handed back unchanged on every successful
	// inject call, so the same instance is shared by all such replies.
	private transient ResponseEntity<String> cacheInjectSuccess;
	
	/** 서명 적용 성공 응답을 미리 만들어 둔다 */
	public PkiSignController() {
		Map<String, Object> map = new HashMap<>();
		map.put("result", true);
		cacheInjectSuccess = new ResponseEntity<>(SdJsons.toIsoJson(map), HttpStatus.OK); 
	}
	
	@RequestMapping(value="/{streamdocsId:[0-9]+}/pki/preoccupy", method=RequestMethod.POST, produces="application/json; charset=utf-8")
	public @ResponseBody ResponseEntity<String> preoccupy(@PathVariable("streamdocsId") PdfResource pdf, @RequestBody String signatureDTO) throws IOException {
		Map<String, String> map = new HashMap<>();
		// The getHashValue result goes out under the key byteRange, and the body reaches the
		// service as an unparsed string.
		map.put("byteRange", pkiService.getHashValue(pdf, signatureDTO));
		return new ResponseEntity<>(SdJsons.toIsoJson(map), HttpStatus.OK);
	}
	
	@RequestMapping(value="/{streamdocsId:[0-9]+}/pki/inject", method=RequestMethod.POST, produces="application/json; charset=utf-8")
	public @ResponseBody ResponseEntity<String> applyClientSign(
			@PathVariable("streamdocsId") PdfResource pdf, 
			@RequestBody String signatureDTO) throws IOException {
		// The service result is ignored, and the cached reply is reached only when inject returns
		// normally.
		pkiService.inject(pdf, signatureDTO);
		return cacheInjectSuccess;
	}
	
	@RequestMapping(value={"/{streamdocsId:[0-9]+}/pki/sign","/{streamdocsId:[0-9]+}/pki/sign/{certId}"}, method=RequestMethod.POST, produces="application/json; charset=utf-8")
	public @ResponseBody ResponseEntity<String> applyServerSign(
			@PathVariable("streamdocsId") PdfResource pdf, 
			@RequestBody String signatureDTO,
			@PathVariable Map<String, String> pathVariables) throws IOException {
		// Two patterns share this handler: /pki/sign carries no certId, so the lookup yields null,
		// while /pki/sign/abc yields "abc".
		pkiService.inject(pdf, pathVariables.get("certId"), signatureDTO);
		return cacheInjectSuccess;
	}
	
	@RequestMapping(value="/{streamdocsId:[0-9]+}/pki/verify", method=RequestMethod.POST, produces="application/json; charset=utf-8")
	public @ResponseBody ResponseEntity<String> verifySignature(@PathVariable("streamdocsId") PdfResource pdf, @RequestBody String certInfoDTO) throws IOException {
		return new ResponseEntity<>(SdJsons.toIsoJson(pkiService.getVerifiedInfo(pdf, certInfoDTO)), HttpStatus.OK);
	}
	
	@RequestMapping(value="/{streamdocsId:[0-9]+}/pki/extract-cert", method=RequestMethod.POST, produces="application/json; charset=utf-8")
	public @ResponseBody ResponseEntity<String> extractCertsInfo(@PathVariable("streamdocsId") PdfResource pdf, @RequestBody String certInfoDTO) throws IOException {
		return new ResponseEntity<>(SdJsons.toIsoJson(pkiService.extractCertsInfoMap(pdf, certInfoDTO)), HttpStatus.OK);
	}
	
	@RequestMapping(value="/{streamdocsId:[0-9]+}/pki/lock/{command}", method=RequestMethod.POST, produces="application/json; charset=utf-8")
	public @ResponseBody ResponseEntity<?> startLock(@PathVariable("streamdocsId") String streamdocsId, @PathVariable("command") String command) {
		JsonObject result = new JsonObject();
		// start reports the lock state name, end whether deleteLock removed the lock, and extend
		// the healthCheck outcome; the id stays a string, so no PdfResource is looked up.
		if ("start".equals(command)) {
			PkiPDFLockService.PKIPDFSTATE pkiPdfState = lockService.getPkiPdfState(streamdocsId);
			result.addProperty("lockState", pkiPdfState.toString());
		} else if ("end".equals(command)) {
			boolean deleted = lockService.deleteLock(streamdocsId);
			result.addProperty("deleted", deleted);
		} else if ("extend".equals(command)) {
			boolean extended = lockService.healthCheck(streamdocsId);
			result.addProperty("extended", extended);
		} else {
			// Any other command, including a differently cased one such as Start, fails here, with
			// the command recorded in the snapshot.
			throw new StreamDocsException(SdErrors.BUSINESS_FEATURE_UNSUPPORTED).message("undefined lock command").snapshot("command", command);
		}
		
		// Serialized with the injected Gson rather than SdJsons, giving one property such as
		// {"deleted":true}.
		return new ResponseEntity<>(gson.toJson(result), HttpStatus.OK);
	}
}
