/*
 * REST endpoints that list, download, attach and remove files embedded in a PDF. The PDF is bound
 * from the numeric streamdocsId path segment, and each attachment is either document-level or
 * page-level. The actual PDF work is delegated to EmbeddedFileService. This controller handles
 * HTTP concerns: cache-aware listing, falling back to a default download name, and writing uploads
 * to temporary files in the document's cache directory and deleting them afterwards. Each DELETE
 * route has a POST ".../delete" twin that only forwards to it, so both verbs behave the same.
 */
package com.seldavex.pdf.sd.ef;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.restapi.ResponseProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/v4/documents/{streamdocsId:[0-9]+}")
public class EmbeddedFileController {

	@Autowired
	private EmbeddedFileService embeddedFileService;

	@RequestMapping(value= "/embedded-files", method=RequestMethod.GET, produces="application/json; charset=utf-8")
	@ResponseBody public ResponseEntity<?> getEmbeddedFileList(HttpServletRequest req, HttpServletResponse res,
			@PathVariable("streamdocsId") PdfResource pdf) throws IOException {

		// The list from the service goes through respondAlongCache together with the request and
		// response, instead of being returned directly.
		return ResponseProvider.respondAlongCache(req, res,
				this.embeddedFileService.findEmbeddedFileList(pdf));
	}

	@RequestMapping(value="/embedded-files/{embedId}",
			method=RequestMethod.GET, produces="application/octet-stream")
	@ResponseBody public ResponseEntity<?> downloadEmbeddedFile(HttpServletRequest req,
			@PathVariable("streamdocsId") PdfResource pdf, @PathVariable("embedId") String embedId,
			String givenName) throws FileNotFoundException {
		// The document-level download reuses the page handler and passes null as the page index.
		return this.downloadPageEmbeddedFile(req, pdf, null, embedId, givenName);
	}

	@RequestMapping(value="/{pageIndex}/embedded-files/{embedId}",
			method=RequestMethod.GET, produces="application/octet-stream")
	@ResponseBody public ResponseEntity<?> downloadPageEmbeddedFile(HttpServletRequest req,
			@PathVariable("streamdocsId") PdfResource pdf, @PathVariable("pageIndex") String pageIndex,
			@PathVariable("embedId") String embedId, String givenName) throws FileNotFoundException {
		File embeddedFile = this.embeddedFileService.extractEmbeddedFile(pdf, pageIndex, embedId);

		// givenName is not annotated, so Spring binds it as an optional request parameter of the
		// same name. For example, "?givenName=report.pdf" names the download report.pdf. When the
		// parameter is absent or empty, the PDF's own given name is used.
		if(givenName == null || givenName.length() == 0) {
			givenName = pdf.getGivenName();
		}
		return ResponseProvider.downloadEntity(embeddedFile,
				givenName, req);
	}

	@RequestMapping(value="/embedded-files", method=RequestMethod.POST, produces="application/json; charset=UTF-8")
    	@ResponseBody public ResponseEntity<?> uploadEmbeddedFile(
			@PathVariable("streamdocsId") PdfResource pdf,
			@RequestParam("embeddedFile") List<MultipartFile> embeddedFiles,
			@RequestParam("creationDate") List<String> creationDate)
					throws IllegalStateException, IOException {

		// Starts as an immutable empty list so the cleanup loop does nothing if cacheDir fails
		// before any file is written.
		List<File> uploadFiles = Collections.emptyList();
		try {
			String dir = pdf.cacheDir().getAbsolutePath();
			// The list exists before the loop, so files already transferred are still deleted in
			// finally if a later transfer throws.
			uploadFiles = new ArrayList<File> (embeddedFiles.size());
    			for (int i = 0; i < embeddedFiles.size(); i++) {
    				// keep only the base name so the upload stays inside the cache directory
    				File uploadFile = new File(dir, new File(embeddedFiles.get(i).getOriginalFilename()).getName());
    				// Two uploads with the same base name target the same File: the second
    				// overwrites the first, and the list then holds that path twice.
    				embeddedFiles.get(i).transferTo(uploadFile);
    				uploadFiles.add(uploadFile);
    			}

			// creationDate is passed on as received; this method does not check that its size
			// matches the number of files.
			this.embeddedFileService.appendEmbeddedFile(pdf, uploadFiles, creationDate);

			// The finally block runs after this return is computed. The temporary files are
			// deleted whether appending succeeded or threw, so the service must finish reading
			// them before it returns.
			return ResponseProvider.CREATED;
		} finally {
			// The boolean result of delete is ignored, so a file that cannot be removed stays in
			// the cache directory without any error.
			for (File uploadFile : uploadFiles)
				uploadFile.delete();
		}
    	}

	@RequestMapping(value="/embedded-files/{embedId}",
			method=RequestMethod.DELETE, produces="application/octet-stream; charset=utf-8")
	@ResponseBody public ResponseEntity<?> removeEmbeddedFile(
			@PathVariable("streamdocsId") PdfResource pdf, @PathVariable("embedId") String embedId)
					throws IOException {
		// Document-level removal; the page-level variant below calls the three-argument overload
		// of the service.
		this.embeddedFileService.removeEmbeddedFile(pdf, embedId);
		return ResponseProvider.NO_CONTENT;
	}

	@RequestMapping(value="/embedded-files/{embedId}/delete",
			method=RequestMethod.POST, produces="application/octet-stream; charset=utf-8")
	@ResponseBody public ResponseEntity<?> removeEmbeddedFilePostMethodWrapper(
			@PathVariable("streamdocsId") PdfResource pdf, @PathVariable("embedId") String embedId)
					throws IOException {
		return this.removeEmbeddedFile(pdf, embedId);
	}

	@RequestMapping(value="/{pageIndex}/embedded-files/{embedId}",
			method=RequestMethod.DELETE, produces="application/octet-stream; charset=utf-8")
	@ResponseBody public ResponseEntity<?> removeEmbeddedFileInPage(
			@PathVariable("streamdocsId") PdfResource pdf, @PathVariable("pageIndex") String pageIndex,
			@PathVariable("embedId") String embedId) {
		this.embeddedFileService.removeEmbeddedFile(pdf,
				pageIndex, embedId);
		return ResponseProvider.NO_CONTENT;
	}

	@RequestMapping(value="/{pageIndex}/embedded-files/{embedId}/delete",
			method=RequestMethod.POST, produces="application/octet-stream; charset=utf-8")
	@ResponseBody public ResponseEntity<?> removeEmbeddedFileInPagePostMethodWrapper(
			@PathVariable("streamdocsId") PdfResource pdf, @PathVariable("pageIndex") String pageIndex,
			@PathVariable("embedId") String embedId) {
		return this.removeEmbeddedFileInPage(pdf, pageIndex, embedId);
	}
}
