/*
 * Serves a spoken WAV rendering of one document page as an octet-stream. Unlike the other document
 * controllers, it receives the id as a raw string rather than a bound PdfResource, and it passes
 * that string with the page index to TTSService.
 */
package com.seldavex.pdf.sd.tts;

import com.seldavex.pdf.sd.restapi.ResponseProvider;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/v4/documents/{streamdocsId:[0-9]+}/tts")
class TTSController {
	@Autowired
	private TTSService ttsService;

	@RequestMapping(value = "/{pageNo}", method = RequestMethod.GET, produces = "application/octet-stream; charset=utf-8")
	@ResponseBody
	public ResponseEntity<?> extractTTSWav(HttpServletRequest req, HttpServletResponse res, 
			@PathVariable("streamdocsId") String streamdocsId, 
			@PathVariable("pageNo")String pageIdx) throws IOException {
		// pageToWav produces the audio file, and respondAlongCache writes it to the response, with
		// the request and response passed along for that helper's own handling.
		return ResponseProvider.respondAlongCache(req, res, ttsService.pageToWav(streamdocsId, pageIdx));
		
	}
}
