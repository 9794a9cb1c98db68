/*
 * Serves file downloads for a document: download returns the document's PDF and downloadTsaPdf
 * returns a copy carrying a TSA signature. Both look up the resource by streamdocsId, reject
 * deleted documents with an exception and answer 403 when the document's permission forbids
 * download. They then pick the file to send (a DAP conversion, a demo watermark copy or the stored
 * file), record a print or a download in statistics and hand the file to ResponseProvider under a
 * name whose extension FileNameUtils.changeExtension sets to pdf.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.util.FileNameUtils;
import com.seldavex.common.util.FileUtils;
import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.HookService;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.lang.HookEvent;
import com.seldavex.pdf.sd.dap.DapService;
import com.seldavex.pdf.sd.license.StreamdocsLicense;
import com.seldavex.pdf.sd.restapi.HttpUtils;
import com.seldavex.pdf.sd.restapi.ResponseProvider;
import com.seldavex.pdf.sd.restapi.SdRestConverters;
import com.seldavex.pdf.sd.sign.SignPathUtil;
import com.seldavex.pdf.sd.statistics.StatisticsService;
import com.seldavex.security.tsa.TsaSignable;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * API Documents 의 Download 메소드만 담당한다.
 *
 */
@Controller
@RequestMapping
class DocumentsDownloadController {
    @Autowired
    private PdfResourceManager resourceManager;

    @Autowired
    private DapService dapService;

    @Autowired
    private StatisticsService statisticsService;

    @Autowired
    private HookService hookService;

    @Autowired
    private TsaSignable tsaSignable;

    @Autowired
    private SdRestConverters sdRestConverters;

    @Autowired
    private PdfService pdfService;

    @Autowired
    private StreamdocsLicense streamdocsLicense;

    /**
     * Downloads the source pdf, the origin pdf, an given name pdf of a converted pdf file.
     *
     * @param req              The HttpServletRequest for find the document.
     * @param streamdocsId     The given streamdocsId of document.
     * @param originalId       The given originalId of document.
     * @param fileName         The given original PDF name.
     * @return the downloading file entity in http response.
     * @throws IOException occurs an I/O error.
     */
    @RequestMapping(
            value = "/v4/documents/{streamdocsId:[0-9]+}",
            method = RequestMethod.GET,
            produces = "application/octet-stream; charset=utf-8"
    )
    public ResponseEntity<?> download(HttpServletRequest req,
                                      @PathVariable("streamdocsId") String streamdocsId,
                                      @RequestParam(required = false) String originalId,
                                      @RequestParam(required = false, defaultValue = "") String fileName
    ) throws IOException {
        // Throws for a deleted document, so the permission check below only sees live resources.
        PdfResource resource = getAssurePdfResource(streamdocsId);
        if (!resourceManager.fetchPdfAuth(resource.getId()).getDownload()) {
            // The Korean message tells the client it lacks permission to download the original
            // file.
            return new ResponseEntity<>("원본 파일 다운로드 권한이 없습니다.", HttpStatus.FORBIDDEN);
        }
        // The file is built from the resource named in the path, before any originalId swap below,
        // so the bytes sent stay those of that document.
        File sourceFile = resourceFileOf(resource);
        if (StringUtils.isNotEmpty(originalId)) {
            // From here on, resource is the original document: its download permission is checked
            // too, and it supplies the statistics entry and the default file name.
            resource = getOriginalPdfResource(originalId);
            if (!resourceManager.fetchPdfAuth(resource.getId()).getDownload()) {
                return new ResponseEntity<>("원본 파일 다운로드 권한이 없습니다.", HttpStatus.FORBIDDEN);
            }
        }

        // The pre-download hook receives the chosen file, and the file it returns is the one sent.
        File hookResultFile = hookService.hook(new HookEvent("pre-download.json", sourceFile));

        increaseStatisticsCount(resource, req);

        String givenName = getResourceGivenName(fileName, resource);
        return ResponseProvider.downloadEntity(hookResultFile, givenName, req);
    }

    /**
     * <pre>
     * 클라이언트로 원본 PDF + [단일]TSA 전자서명 PDF 를 전달한다. TSA 전자서명을 위해 요청한 자원정보를 담은 PdfResource 의 식별자값은 필수 항목이다.
     * </pre>
     *
     * @param req          The HttpServletRequest for find the document.
     * @param streamdocsId The given streamdocsId of document.
     * @return the downloading file entity in http response.
     * @throws IOException occurs an I/O error.
     */
    @RequestMapping(value = "/v4/documents/{streamdocsId:[0-9]+}/tsa", method = RequestMethod.GET, produces = "application/octet-stream; charset=utf-8")
    public ResponseEntity<?> downloadTsaPdf(HttpServletRequest req, @PathVariable("streamdocsId") String streamdocsId) throws IOException {
        // A disabled TSA signer ends the request with a BUSINESS_FEATURE_UNSUPPORTED exception
        // before any lookup.
        if (!tsaSignable.getMeta().isEnable()) {
            throw new StreamDocsException(SdErrors.BUSINESS_FEATURE_UNSUPPORTED)
                    .message("Disabled security-tsa.");
        }
        PdfResource resource = getAssurePdfResource(streamdocsId);
        if (!resourceManager.fetchPdfAuth(resource.getId()).getDownload()) {
            return new ResponseEntity<>("원본 파일 다운로드 권한이 없습니다.", HttpStatus.FORBIDDEN);
        }
        File sourceFile = resourceFileOf(resource);
        String givenName = resource.getGivenName();
        givenName = FileNameUtils.changeExtension(givenName, "pdf");

        // Signing happens after the permission check, so a refused request never creates a signed
        // copy.
        sourceFile = signTSA(resource, sourceFile);

        increaseStatisticsCount(resource, req);

        return ResponseProvider.downloadEntity(sourceFile, givenName, req);
    }

    /**
     * A non-empty fileName is URL-decoded with the default charset and replaces the stored given
     * name; for example "my+report%20v2.docx" decodes to "my report v2.docx". An empty value,
     * which is the request default, keeps the resource's given name.
     */
    private String getResourceGivenName(String defaultFileName, PdfResource resource) throws UnsupportedEncodingException {
        String givenName = resource.getGivenName();
        if (StringUtils.isNotEmpty(defaultFileName)) {
            defaultFileName = URLDecoder.decode(defaultFileName, StreamdocsConstants.defaultCharset().name());
            givenName = defaultFileName;
        }
        givenName = FileNameUtils.changeExtension(givenName, "pdf");
        return givenName;
    }

    /**
     * DapService converts DAP documents. Other documents get a watermarked copy under a demo
     * license and the stored file otherwise.
     */
    private File resourceFileOf(PdfResource resource) {
        if (!resource.isDap()) {
            if(streamdocsLicense.isDemoLicense()) {
                return pdfService.demoWatermarkApply(resource);
            }
            
            return resource.resource();
        }

        return dapService.convert(resource, false);
    }

    /**
     * Deleted resources raise DOWNLOAD_DOCUMENT_NOTFOUND, whose Korean message says the document
     * has already been removed.
     */
    private PdfResource getAssurePdfResource(String streamdocsId) {
        PdfResource resource = resourceManager.fetchWithStreamdocsId(streamdocsId);
        if (resource.isDeleted())
            throw new StreamDocsException(SdErrors.DOWNLOAD_DOCUMENT_NOTFOUND)
                    .message("해당 문서는 이미 제거된 문서입니다.");

        return resource;
    }

    /**
     * A numeric originalId is used directly as a streamdocsId; any other value is first decrypted
     * back into one.
     */
    private PdfResource getOriginalPdfResource(String originalId) {
        return resourceManager.fetchWithStreamdocsId(
                StringUtils.isNumeric(originalId)
                        ? originalId : sdRestConverters.decryptStreamDocsId(originalId));
    }


    private void increaseStatisticsCount(PdfResource resource, HttpServletRequest req) {
        String address = HttpUtils.parseProperClientIp(req);
        String userAgentValue = HttpUtils.userAgent(req);
        // A request that HttpUtils marks as printing counts as a print, and every other request
        // counts as a download.
        if (HttpUtils.isPrintingRequest(req)) {
            statisticsService.increasePrintCount(resource.getId(), address, userAgentValue);
        } else {
            statisticsService.increaseDownloadCount(resource.getId(), address, userAgentValue);
        }
    }

    /**
     * The signed copy keeps the source file's name inside the resource's TSA directory. It is
     * signed only when that file does not exist yet, so later requests reuse it without signing
     * again.
     */
    private File signTSA(PdfResource resource, File srcFile) {
        String tsaDir = SignPathUtil.getTSAInjectDirPath(resource);
        String tsaFileName = srcFile.getName();
        File destFile = new File(tsaDir, tsaFileName);
        if (FileUtils.notExistsFile(destFile)) {
            tsaSignable.sign(srcFile, destFile);
        }
        return destFile;
    }
}
