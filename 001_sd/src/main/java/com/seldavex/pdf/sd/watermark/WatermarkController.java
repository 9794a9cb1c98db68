/*
 * Serves watermark images rendered as PNG through two POST endpoints under /v4/documents: one tied
 * to a document by numeric id, one with no document at all. Both pass the request body of changes,
 * page index and zoom to WatermarkService. Both reject a missing render file and return it encoded
 * by ResponseProvider, tagged with a custom content-type header. Temporary renders have their
 * parent directory deleted once the response is built.
 */
package com.seldavex.pdf.sd.watermark;

import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.restapi.HttpUtils;
import com.seldavex.pdf.sd.restapi.ResponseProvider;
import com.seldavex.pdf.sd.security.PermitAll;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/v4/documents")
public class WatermarkController {
	@Autowired
	private WatermarkService watermarkService;
	
	/**
	 * The id segment only matches digits, so a request to /watermark/render/... reaches the
	 * document-less endpoint below rather than this one.
	 */
	@RequestMapping(value = "/{streamdocsId:[0-9]+}/watermark/render/{pageIdx}/{zoom}", method = RequestMethod.POST, produces = "application/octet-stream")
	@ResponseBody
	@PermitAll
	public ResponseEntity<?> getScreenWatermark(HttpServletRequest req,
			HttpServletResponse res, @RequestBody String changes,
			@PathVariable(value = "streamdocsId") PdfResource pdf,
			@PathVariable(value = "pageIdx") String pageIdx,
			@PathVariable(value = "zoom") String zoom,
			@RequestParam(value = "temporary", defaultValue = "false") boolean temporary)
			throws IOException {

		File render = null;

		// Because the finally block deletes the render's whole parent directory for temporary
		// renders, each temporary render must sit in a directory holding nothing else that is
		// needed.
		try {
			render = watermarkService.getWatermarkRendering(pdf, pageIdx, zoom,
					changes, HttpUtils.parseProperClientIp(req),
					Boolean.valueOf(temporary));

			// A null or non-file result becomes a not-found error; render is then null or not a
			// file, so the finally block deletes nothing.
			if (null == render || !render.isFile())
				throw new StreamDocsException(SdErrors.IO_RESOURCE_NOT_FOUND)
						.message("Rendering file is not created");

			// The not-modified check is skipped for temporary renders, whose files do not outlive
			// the request.
			if (!temporary && ResponseProvider.isNotModified(req, res, render))
				return ResponseProvider.NOT_MODIFIED;

			res.addHeader("x-streamdocs-content-type", "rendering/png");

			return new ResponseEntity<>(ResponseProvider.encode(render),
					HttpStatus.OK);
		} finally {
			/** deleting temp directory */
			if (temporary && null != render && render.isFile())
				FileUtils.deleteDir(render.getParentFile());
		}
	}
	
	
	/**
	 * 문서 없이 Watermark Image 반환 하는 API
	 */
	@RequestMapping(value = "/watermark/render/{pageIdx}/{zoom}", method = RequestMethod.POST, produces = "application/octet-stream")
	@ResponseBody
	@PermitAll
	public ResponseEntity<?> getScreenWatermark(HttpServletRequest req,
			HttpServletResponse res, @RequestBody String changes,
			@PathVariable(value = "pageIdx") String pageIdx,
			@PathVariable(value = "zoom") String zoom)
			throws IOException {

		File render = null;
		
		try {
			// With no document, no client IP is passed and the render is always temporary, so its
			// directory is always removed afterwards.
			render = watermarkService.getWatermarkRendering(pageIdx, zoom,
					changes, null, Boolean.valueOf(true));

			if (null == render || !render.isFile())
				throw new StreamDocsException(SdErrors.IO_RESOURCE_NOT_FOUND)
						.message("Rendering file is not created");

			res.addHeader("x-streamdocs-content-type", "rendering/png");

			return new ResponseEntity<>(ResponseProvider.encode(render),
					HttpStatus.OK);
		} finally {

			/** deleting temp directory */
			if (null != render && render.isFile())
				FileUtils.deleteDir(render.getParentFile());
		}
	}
}
