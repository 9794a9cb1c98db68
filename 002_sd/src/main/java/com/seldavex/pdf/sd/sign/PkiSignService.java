/*
 * Signs PDFs and checks their PKI signatures by driving pdfio operations through SdPdfioCls and
 * delegating cryptography to PkiSignable. Signing runs in order: getHashValue empties the
 * document's inject directory, runs PREOCCUPY and hashes the resulting preoccupy.pdf.con with
 * SHA-256; the hash is signed, and inject then needs the preoccupy.pdf left in the same directory,
 * injects the signature and stores the output as the next document version. Verification extracts
 * sign.json and per-title .data files into the verify directory and validates each signature,
 * while extractCertsInfoMap reads certificate details from signed.json in the inject directory.
 */
package com.seldavex.pdf.sd.sign;

import com.seldavex.common.util.Closer;
import com.seldavex.common.util.DigestUtils;
import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.module.SdPdfioCls;
import com.seldavex.pdf.sd.doc.PdfResourceBuilder;
import com.seldavex.pdf.sd.doc.PdfResourceManager;
import com.seldavex.pdf.sd.doc.PdfService;
import com.seldavex.process.module.PdfioOperation;
import com.seldavex.process.module.PdfioTarget;
import com.seldavex.process.module.PdfioTask;
import com.seldavex.security.pki.PkiSignable;
import com.seldavex.security.pki.entity.CertificationInfo;
import com.seldavex.security.pki.entity.PkiProperty;
import com.seldavex.security.pki.entity.PkiResult;
import com.seldavex.security.pki.entity.PkiSignParam;
import com.seldavex.security.pki.entity.PkiValidationParam;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PkiSignService implements SignService {

    private final Logger logger = LoggerFactory.getLogger(PkiSignService.class);

    @Autowired
    private PkiSignable pkiSignable;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private PdfResourceManager pdfResourceManager;
    @Autowired
    private SdPdfioCls cls;
    @Autowired
    private PdfService pdfService;
    @Autowired
    private Gson gson;

    /**
     * Runs once after injection and only logs whether the PKI module is enabled and which vendor
     * type is set; it does not stop the other methods when disabled.
     */
    @Override
    @PostConstruct
    public void init() {
        final PkiProperty property = pkiSignable.getMeta();
        if (property.isEnable()) {
            logger.info("PKI Sign Service: [Activate], Vendor: [{}]", property.getEnableType());
        } else {
            logger.info("PKI Sign Service: [Deactivate]");
        }
    }

    /**
     * PKI 서명에 필요한 해시값 추출
     */
    public String getHashValue(final PdfResource pdf, final String title) throws IOException {
        logger.debug("Start PKI Preoccupy. StreamdocsId: [{}]", pdf.getId());

        final String signPath = SignPathUtil.getPKIInjectDirPath(pdf);

        // Clears earlier results, including a previous preoccupy.pdf and any signed.json cached by
        // extractCertsInfoMap, since both live in this directory.
        FileUtils.deleteChildren(new File(signPath));

        // Nothing here writes the .con file; hashing it relies on the PREOCCUPY run producing it
        // beside preoccupy.pdf.
        final File contents = new File(signPath, "preoccupy.pdf.con");
        final File preoccupy = new File(signPath, "preoccupy.pdf");

        this.extractPreoccupy(pdf.resource().getCanonicalFile(), preoccupy.getCanonicalFile(), title);

        final String hash = DigestUtils.getHashCode(contents, "SHA-256");
        logger.debug("preoccupy result: [{}]", hash);
        return hash;
    }

    /**
     * target 문서에서 접근 대상이 되는 Content 데이터를 별도 파일로 분리합니다.
     */
    private void extractPreoccupy(final File pdfFile, final File preoccupyFile, final String title) {

        // Passes the title JSON unchanged as input resource contents, with SIGN target, APPLY task
        // and PREOCCUPY operation, writing to preoccupyFile.
        this.cls.of(null)
                .setTarget(PdfioTarget.SIGN)
                .setTask(PdfioTask.APPLY)
                .setInput(pdfFile)
                .setOutput(preoccupyFile)
                .setOperation(PdfioOperation.PREOCCUPY)
                .setInputResourceContents(title)
                .execute();
    }

    /**
     * PKI 서명값(signature)을 Target 문서에 주입
     * @throws IOException
     */
    public void inject(final PdfResource pdf, final String signData) throws IOException {
        // Must resolve to the same directory getHashValue used; without that earlier call
        // preoccupy.pdf is absent and a StreamDocsException with IO_RESOURCE_NOT_FOUND is thrown.
        final String signPath = SignPathUtil.getPKIInjectDirPath(pdf);
        File preoccupyFile = new File(signPath, "preoccupy.pdf");
        this.checkFileExists(preoccupyFile, pdf, "Preoccupy 파일이 존재하지 않습니다.");

        logger.debug("Start Pki inject. StreamdocsId: [{}]", pdf.getId());

        // The preoccupied copy is registered as a temporary resource so INJECT can run on it; the
        // finally block deletes it whether injection succeeds or throws.
        PdfResource preoccupy = this.pdfResourceManager.createTemp(new PdfResourceBuilder(preoccupyFile)
                .givenName(preoccupyFile.getName())
                .build(), "TEMP");

        try {

            preoccupyFile = this.proceedInjectSignData(preoccupy, signData);

            // The injected output is renamed to the next version's file name in the temporary
            // resource's directory, then versionUp records it under SIGN and APPLY.
            File signedFile = new File(preoccupy.getParentDirPath(), SignPathUtil.getSignedFileName(pdf));
            FileUtils.rename(preoccupyFile, signedFile);
            this.pdfService.versionUp(pdf, signedFile, PdfioTarget.SIGN.toString(), PdfioTask.APPLY.toString());
        } finally {
            this.pdfResourceManager.deletePdfResource(preoccupy, false, false);
        }

    }

    /**
     * Runs the whole signing chain in one call. titleInfo must be a JSON array whose first object
     * has a string title, e.g. [{"title":"A"}] gives signTitle A; another shape makes parsing
     * throw after the hash and signature were already produced.
     */
    public void inject(final PdfResource pdf, final String certId, final String titleInfo) throws IOException {
        final String hash = this.getHashValue(pdf, titleInfo);

        // 서명
        final String signData = this.createSignValue(hash, certId);

        final String signTitle = JsonParser
                .parseString(titleInfo)
                .getAsJsonArray()
                .get(0)
                .getAsJsonObject()
                .get("title")
                .getAsString();

        SignInfo signInfo = new SignInfo(signTitle, signData);
        // With default ObjectMapper settings, SignInfo's public getters yield signData,
        // target.signTitle and a top-level signTitle.
        this.inject(pdf, this.objectMapper.writeValueAsString(signInfo));
    }

    // 서명값 주입에 사용하는 json 포멧
    class SignInfo {
        private String signData;
        private Map<String, String> target = new HashMap<>();
        SignInfo (String signTitle, String signData) {
            this.target.put("signTitle", signTitle);
            this.signData = signData;
        }
        public String getSignData() { return this.signData; }
        public Map<String, String> getTarget() { return this.target; }
        public String getSignTitle() { return this.target.get("signTitle"); }
    }

    /**
     * Passes the hash and certId to the PKI module and returns its signature value.
     */
    private String createSignValue(final String hash, final String certId) {
        return this.pkiSignable.generateSignValue(PkiSignParam.from(hash, certId));
    }

    /**
     * Returns the file produced by INJECT, which replaces the caller's preoccupyFile reference;
     * signData is used as the input resource contents.
     */
    private File proceedInjectSignData(final PdfResource preoccupy, final String signData) throws IOException {

        return cls.sign(preoccupy)
                .setTask(PdfioTask.APPLY)
                .setOperation(PdfioOperation.INJECT)
                .setInputResourceContents(signData)
                .execute();
    }

    /**
     * signTitles is a JSON object such as {"signTitle":["A","B"]}; the result maps each requested
     * title found among the document's signatures to the text of its PkiResult.
     */
    public Map<String, String> getVerifiedInfo(final PdfResource pdf, final String signTitles) throws IOException {
        final String verifyPath = SignPathUtil.getPKIVerifyDirPath(pdf);
        final File signDataFile = new File(verifyPath, "sign.json");
        // sign.json is extracted only when absent, so later calls reuse the first extraction.
        this.extractSignData(pdf, signDataFile);
        final String signData = FileUtils.readFileToString(signDataFile); // signData PKI 서명값

        return this.extractVerifiedInfoMap(pdf, signData, verifyPath, signTitles);
    }

    private Map<String, String> extractVerifiedInfoMap(final PdfResource pdf, final String signData, final String verifyPath, final String signTitles) throws IOException {
        // Expects an array of objects, each carrying string signTitle and signData fields.
        final JsonArray jsonArray = JsonParser.parseString(signData).getAsJsonArray();

        /**
         * verify 대상 데이터를 추출 하고 파일 경로 리스트를 갖습니다.
         */
        final Map<String, String> contents = this.getContents(pdf, verifyPath, signTitles);

        final Map<String, String> result = new HashMap<>();
        for (JsonElement element : jsonArray) {
            final JsonObject jsonObject = element.getAsJsonObject();
            final String title = jsonObject.get("signTitle").getAsString();
            final String data = jsonObject.get("signData").getAsString();

            final String contentsPath = contents.get(title);
            // Skips signatures not requested or whose title getContents rejected, so the map holds
            // only titles in both lists.
            if (contentsPath == null) continue;

            final String verified = this.verify(contentsPath, data); // 검증값 추출
            result.put(title, verified);
        }

        return result;
    }

    private Map<String, String> getContents(final PdfResource pdf, final String verifyPath, final String verifyTitles) throws IOException {
        final Map<String, String> contentsMap = new HashMap<>();

        final JsonArray jsonArray = JsonParser.parseString(verifyTitles).getAsJsonObject().get("signTitle").getAsJsonArray();

        for (JsonElement element : jsonArray) {
            final String title = element.getAsString();
            // Each title maps to its own file, e.g. title A becomes <verifyPath>/A.data.
            final String contentsPath = verifyPath + File.separator + title + ".data"; // data 검증대상 데이터
            // Titles whose canonical path leaves the verify directory, such as ../x, are skipped
            // rather than extracted.
            if (!this.isInsideDir(new File(verifyPath), new File(contentsPath))) continue;
            // An existing .data file is reused; extraction runs only the first time.
            if (FileUtils.notExistsFile(contentsPath))
                extractContentsData(pdf, title, contentsPath);

            // Extraction that produced no file ends the whole call with IO_RESOURCE_NOT_FOUND
            // rather than skipping the title.
            this.checkFileExists(new File(contentsPath), pdf, "PKI 서명 데이터 추출에 실패했습니다.");
            contentsMap.put(title, contentsPath);
        }

        return contentsMap;
    }

    private void extractSignData(final PdfResource pdf, final File signDataFile) throws IOException {
        // An existing file is kept as is, so the signature list is extracted only once per output
        // path.
        if (FileUtils.existsFile(signDataFile)) return;

        this.cls.ofRoot(signDataFile.getParentFile())
                .setTarget(PdfioTarget.SIGN)
                .setTask(PdfioTask.EXTRACT)
                .setInput(pdf.resource())
                .setOutput(signDataFile)
                .setOutputType("signData")
                .execute();
    }

    /**
     * 검증 요청
     * @return 검증 결과 값
     */
    private String verify(final String contentsPath, final String signToken) {
        // The caller receives PkiResult.toString(), so the result format is whatever that class
        // renders.
        final PkiValidationParam param = PkiValidationParam.from(contentsPath, signToken);
        final PkiResult pkiResult = this.pkiSignable.validation(param);

        return pkiResult.toString();
    }

    private void extractContentsData(final PdfResource pdf, final String title, final String contentsPath) {
        // Builds {"target":{"signTitle":title}} so pdfio extracts the content for that one
        // signature.
        final JsonObject inputResource = new JsonObject();
        final JsonObject target = new JsonObject();
        target.addProperty("signTitle", title);
        inputResource.add("target", target);

        final File output = new File(contentsPath);
        // The fixed file name keeps the output at exactly the path getContents checks afterwards.
        this.cls.ofRoot(output.getParentFile())
                .setTarget(PdfioTarget.SIGN)
                .setTask(PdfioTask.EXTRACT)
                .setInput(pdf.resource())
                .setOutputType("message")
                .setInputResourceContents(inputResource.toString())
                .setFixedFilename(output.getName())
                .execute();
    }

    /**
     * body uses the same {"signTitle":[...]} shape as getVerifiedInfo, but signatures come from
     * signed.json in the inject directory, not sign.json.
     */
    public Map<String, CertificationInfo> extractCertsInfoMap(final PdfResource pdf, final String body) throws IOException {
        final File signDataFile = new File(SignPathUtil.getPKIInjectDirPath(pdf), "signed.json");
        this.extractSignData(pdf, signDataFile);

        Reader r = null;
        final JsonArray signData;
        try {
            // r is assigned inside the call so the finally block can close the reader even when
            // Gson fails to parse.
            signData = gson.fromJson(r = new InputStreamReader(new FileInputStream(signDataFile), StreamdocsConstants.defaultCharset()), JsonArray.class);
        } finally {
            Closer.closeQuietly(r);
        }

        final Set<String> titleFilter = new HashSet<>();
        for (final JsonElement bodyElement : JsonParser.parseString(body)
                .getAsJsonObject()
                .get("signTitle")
                .getAsJsonArray()) {
            final String title = bodyElement.getAsString();
            titleFilter.add(title);
        }

        // LinkedHashMap keeps the order of signed.json; a repeated title overwrites the value but
        // keeps its first position.
        final Map<String, CertificationInfo> certsInfo = new LinkedHashMap<>();
        for (final JsonElement signDataElement : signData) {
            final JsonObject signDataJson = signDataElement.getAsJsonObject();
            final String title = signDataJson.get("signTitle").getAsString();
            if (!titleFilter.contains(title)) continue;

            final String signToken = signDataJson.get("signData").getAsString();
            final CertificationInfo certInfo = this.getPkiCertsInfo(signToken);
            certsInfo.put(title, certInfo);
        }

        return certsInfo;

    }

    private CertificationInfo getPkiCertsInfo(final String signToken) {
        return this.pkiSignable.extractCertificationInfo(signToken);
    }

    /**
     * Appending the separator stops a sibling with a shared prefix from passing, e.g. /v/abc/x is
     * inside /v/abc but /v/abcd/x is not.
     */
    private boolean isInsideDir(final File dir, final File file) throws IOException {
        final String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Turns a missing file into StreamDocsException IO_RESOURCE_NOT_FOUND carrying the given
     * message.
     */
    private void checkFileExists(final File file, final PdfResource pdf, final String message) {
        if (FileUtils.notExistsFile(file))
            throw new StreamDocsException(SdErrors.IO_RESOURCE_NOT_FOUND).message(message);
    }

    @Override
    public String getMeta() {
        return this.pkiSignable.getMeta().toJson();
    }
}
