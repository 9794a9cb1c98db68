/*
 * Adds and checks TSA timestamp signatures on PDF documents, passing the signing and verifying
 * itself to the injected TsaSignable. Signing writes a signed copy into a TSA working directory,
 * copies it beside the original and registers that copy as a new version through PdfService. DAP
 * documents are refused for signing. Verification checks a plain PDF's own file, or each resource
 * DapService lists for a DAP document. When those fresh results differ from the TSA values stored
 * on the resources, they are exported through DapService and the export becomes a new version.
 */
package com.seldavex.pdf.sd.sign;

import com.seldavex.common.env.Config;
import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.dap.DapService;
import com.seldavex.pdf.sd.doc.PdfService;
import com.seldavex.process.module.PdfioTarget;
import com.seldavex.process.module.PdfioTask;
import com.seldavex.security.tsa.TsaSignable;
import com.seldavex.security.tsa.TsaValidation;
import com.seldavex.security.tsa.entity.TsaProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TsaSignService implements SignService {

    private final Logger logger = LoggerFactory.getLogger(TsaSignService.class);

    @Autowired
    private TsaSignable tsaSignable;

    @Autowired
    private DapService dapService;
    @Autowired
    private PdfService pdfService;

    @Override
    @PostConstruct
    public void init() {
        // Only logs whether TSA signing is enabled and, if so, which vendor type is configured;
        // nothing is switched off here when it is disabled.
        final TsaProperty property = tsaSignable.getMeta();
        if (property.isEnable()) {
            logger.info("TSA Sign Service: [Activate], Vendor: [{}]", property.getEnableType());
        } else {
            logger.info("TSA Sign Service: [Deactivate]");
        }
    }

    public Map<String, Object> applySignature(PdfResource pdf) {
        // DAP documents are refused before any file is written, so no working file or version is
        // created for them.
        if (pdf.isDap()) {
            throw new StreamDocsException(SdErrors.BUSINESS_FEATURE_UNSUPPORTED).message("DAP 타입 문서의 TSA 서명 삽입 기능은 지원되지 않습니다.");
        }
        String signPath = SignPathUtil.getTSAInjectDirPath(pdf);
        logger.debug("Start TSA Sign. StreamdocsId: [{}]", pdf.getId());

        // The signed output takes the signed-file name inside the TSA working directory, and
        // TsaSignable reads the document's resource file and writes to it.
        File dest = new File(signPath, SignPathUtil.getSignedFileName(pdf));
        applySignData(pdf.resource(), dest);
        // A copy under the same name goes into the document's own directory, and that copy, not
        // the working file, is what versionUp receives, tagged with the SIGN target and APPLY
        // task.
        File versionUpFile = new File(pdf.getParentDirPath(), dest.getName());
        FileUtils.copyFile(dest, versionUpFile);
        pdfService.versionUp(pdf, versionUpFile, PdfioTarget.SIGN.toString(), PdfioTask.APPLY.toString());
        // Reaching this point means signing and versioning threw nothing, so the result is always
        // true.
        Map<String, Object> result = new HashMap<>();
        result.put("streamdocsId", pdf.getAppropriateId());
        result.put("result", true);
        return result;
    }

    public Map<String, Object> getVerifiedInfo(PdfResource pdf) {
        Map<String, Object> result = new HashMap<>();
        result.put("fontName",
                Config.getProperty("com.seldavex.pdf.lib.fallback.font"));
        result.put("documentType", pdf.getType());
        // A plain PDF gives a one-element list; a DAP document gives one entry per distinct
        // resource id.
        result.put("validations", verify(pdf));
        return result;
    }

    private void applySignData(File srcFile, File destFile) {
        tsaSignable.sign(srcFile, destFile);
    }

    private List<TsaValidation> verify(PdfResource pdf) {
        return pdf.isDap() ? verifyDap(pdf) : Collections.singletonList(verify(pdf.resource()));
    }

    private ArrayList<TsaValidation> verifyDap(PdfResource pdf) {
        Map<String, TsaValidation> validations = new HashMap<>();

        try {
            List<Map<String, String>> resources = dapService.fetchDapResources(pdf);
            for (Map<String, String> resource : resources) {
                // Validations are keyed by the resource's id, so a repeated id keeps only the last
                // file's result.
                validations.put(resource.get("id"), verify(new File(resource.get("path"))));
            }
            // A new version is made only when at least one resource's stored TSA values are
            // missing or differ from the fresh result, so verifying an unchanged DAP document
            // writes nothing.
            if (isChange(resources, validations)) {
                File verifiedFile = dapService.exportTsaMeta(pdf, validations, tsaSignable.getMeta().isRenderTimeStamp());

                pdfService.versionUp(pdf, verifiedFile, "", "");
            }
        } catch (Exception e) {
            // Any exception from fetching, verifying, exporting or versioning is rethrown wrapped
            // in a RuntimeException that keeps it as the cause.
            throw new RuntimeException(e);
        }

        // HashMap order, so the list does not follow the order of the resources.
        return new ArrayList<>(validations.values());
    }

    private TsaValidation verify(File pdf) {
        return tsaSignable.verify(pdf);
    }

    /**
     * Compares each resource's stored tsa-validity, tsa-timestamp and tsa-fontName with its fresh
     * validation and the current fallback font; a resource whose three values all match is
     * skipped.
     */
    private boolean isChange(List<Map<String, String>> resources, Map<String, TsaValidation> validations) {
        for (Map<String, String> asis : resources) {
            String validity = asis.get("tsa-validity");
            String timestamp = asis.get("tsa-timestamp");
            String fontName = asis.get("tsa-fontName");

            // A resource that has never had all three TSA values stored counts as changed at once.
            if (validity == null || timestamp == null || fontName == null) {
                return true;
            }
            TsaValidation tobe = validations.get(asis.get("id"));
            if (tobe == null) {
                return false;
            } else if (validity.equals(tobe.getValidity().toString())
                    && timestamp.equals(tobe.getText()) && fontName.equals(Config.getProperty("com.seldavex.pdf.lib.fallback.font"))) {
                continue;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getMeta() {
        return tsaSignable.getMeta().toJson();
    }

}
