package com.seldavex.pdf.sd.doc;

import com.seldavex.common.util.AESUtils;
import com.seldavex.common.util.FileNameUtils;
import com.seldavex.common.util.FileOperator;
import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.PdfResourceCriteria;
import com.seldavex.pdf.sd.common.DocAuthService;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.common.ViewCountChecker;
import com.seldavex.pdf.sd.core.PersistenceService;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.module.SdPdfioAuthenticator;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.seldavex.pdf.sd.dap.DapService;
import com.seldavex.pdf.sd.history.DocumentUsageAction;
import com.seldavex.pdf.sd.history.DocumentUsageHistoryService;
import com.seldavex.pdf.sd.restapi.ApiPdfBody;
import com.seldavex.pdf.sd.restapi.HttpUtils;
import com.seldavex.pdf.sd.restapi.PdfResourceStringConverter;
import com.seldavex.pdf.sd.restapi.ResponseProvider;
import com.seldavex.pdf.sd.restapi.SdRestConverters;
import com.seldavex.pdf.sd.restapi.UploadForm;
import com.seldavex.pdf.sd.restapi.UploadFormMultipart;
import com.seldavex.pdf.sd.restapi.UploadFormUri;
import com.seldavex.pdf.sd.security.AdminOnly;
import com.seldavex.pdf.sd.security.PermitAll;
import com.seldavex.process.module.PdfioRange;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/v4/documents")
public class PdfController {
    public static final String BODY_RESOURCE_TYPE_OBJECT = "object";

    private final Set<String> supportedBodyResourceType = new HashSet<>(Arrays.asList("uri", BODY_RESOURCE_TYPE_OBJECT));

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private PdfService pdfService;

    @Autowired
    private PdfResourceManager pdfResourceManager;

    @Autowired
    private PdfOpenLimitService pdfOpenLimitService;

    @Autowired
    private DapService dapService;

    @Autowired
    private PersistenceService persistenceService;

    @Autowired
    private DocAuthService docAuthService;

    @Autowired
    private DocumentUsageHistoryService documentHistoryService;

    @Autowired
    private PdfResourceStringConverter resourceStringConverter;

    @Autowired
    private SdRestConverters sdRestConverters;

    @Autowired
    private Gson gson;

    @Autowired
    @Qualifier("stringToPdfResource")
    private Converter<String, PdfResource> idToResource;

    @Autowired
    private SdPdfioAuthenticator authenticator;

    @Autowired
    private PreemptionPdfService preemptionPdfService;

    @RequestMapping(value = "/{streamdocsId:[0-9]+}/changes", method = RequestMethod.PUT, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<?> applyChanges(@PathVariable("streamdocsId") PdfResource pdf, @RequestBody String body) {
        return preemptionPdfService.applyChanges(pdf, body) ? ResponseProvider.NO_CONTENT : ResponseProvider.LOCKED;
    }

    @RequestMapping(value = "/{streamdocsId:[0-9]+}/changes/put", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<?> putApplyChanges(@PathVariable("streamdocsId") PdfResource pdf, @RequestBody String body) {
        return applyChanges(pdf, body);
    }

    @RequestMapping(value = "/{streamdocsId:[0-9]+}/changes", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> createChangesAppliedTempResource(@PathVariable("streamdocsId") PdfResource origin, @RequestBody String body) {
        PdfResource pdf = pdfResourceManager.createTemp(origin, "PRINT");
        if (!(body == null || body.isEmpty())) {
            pdf = idToResource.convert(pdf.getId().toString());
            applyChanges(pdf, body);
        }

        JsonObject result = new JsonObject();
        result.addProperty("streamdocsId", pdf.getAppropriateId());

        return new ResponseEntity(SdJsons.toIsoJson(result), HttpStatus.CREATED);
    }

    /**
     * 등록된 원본 PDF(PdfResource) 파일이 파일시스템 상에 존재하는지 확인하는 API입니다.
     * 파일 존재 유무를 json 객체에 담아서 리턴합니다.
     *
     * @param resource 스트림닥스 식별자로 검색된 {@link PdfResource} 객체입니다.
     * @return {@link PdfResource}에 매핑된 물리적 파일이 존재하는 경우 <code>{"originExists": true}</code>을 반환하고, 그렇지 않은 경우 <code>{"originExists": false}</code>를 반환합니다.
     */
    @RequestMapping(value = "/{streamdocsId:[0-9]+}/origin-exists", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    @PermitAll
    public ResponseEntity<String> isExistsOriginResource(@PathVariable("streamdocsId") PdfResource resource) {
        JsonObject result = new JsonObject();
        result.addProperty("originExists", resource.getOriginResource().exists());
        return new ResponseEntity<>(gson.toJson(result), HttpStatus.OK);
    }

    /**
     * 원본 파일의 확장자가 PDF가 아닌 경우 해당 원본 파일에 대한 다운로드를 제공합니다.
     *
     * @param req      HTTP 요청 객체입니다.
     * @param resource 스트림닥스 식별자로 검색된 {@link PdfResource} 객체입니다.
     * @param fileName URL 쿼리 스트링으로 넘어온 다운로드 대상 파일명입니다. 비어 있으면 원본 파일명을 사용합니다.
     * @return 대상 물리 파일을 다운로드할 수 있는 객체를 반환합니다.
     * @throws UnsupportedEncodingException 파일명 디코딩 시 인코딩 에러가 발생한 경우입니다.
     * @throws FileNotFoundException        HTTP 응답 객체를 처리하는 과정에서 발생될 수 있는 예외입니다.
     */
    @RequestMapping(value = "/{streamdocsId:[0-9]+}/source", method = RequestMethod.GET, produces = "application/octet-stream; charset=utf-8")
    public ResponseEntity<?> downloadOriginalFile(HttpServletRequest req,
                                                  @PathVariable("streamdocsId") PdfResource resource,
                                                  @RequestParam(required = false, defaultValue = "") String fileName) throws UnsupportedEncodingException, FileNotFoundException {
        final String originExtension = FileNameUtils.getExtension(resource.getGivenName());
        if (StringUtils.isEmpty(originExtension) || StringUtils.equals(originExtension.toLowerCase(), "pdf"))
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("resource has not been converted.");

        final File sourceFile = resource.getOriginResource();
        if (!sourceFile.isFile())
            throw new StreamDocsException(SdErrors.IO_RESOURCE_NOT_FOUND).message("original source file not found.");

        String givenName;
        if (!fileName.isEmpty()) {
            fileName = URLDecoder.decode(fileName, StreamdocsConstants.defaultCharset().name());
            // 확장자는 원본의 것으로 대체되어야 함.
            givenName = FileNameUtils.changeExtension(fileName, originExtension);
        } else {
            givenName = resource.getGivenName();
        }

        return ResponseProvider.downloadEntity(sourceFile, givenName, req);
    }

    /**
     * PdfResource를 삭제한다. temporary indicator를 추가로 받을 수 있다.
     *
     * @param req           HttpServletRequest이다.
     * @param res           HttpServletResponse이다.
     * @param resource      삭제하려는 PdfResource의 스트림닥스 식별자이다. 해당 식별자로 path variable을 만들어 준다.
     * @param temporaryOnly true인 경우 temp 플래그가 true인 리소스만 삭제 대상이며, temp가 아닌 경우 에러를 반환한다.
     * @return ResponseEntity를 리턴한다. 정상 성립시 body없이 HttpStatus.NO_CONTENT를 리턴한다.
     */
    @RequestMapping(value = "/{streamdocsId:[0-9]+}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<?> removeResource(HttpServletRequest req, HttpServletResponse res,
                                            @PathVariable("streamdocsId") PdfResource resource,
                                            @RequestParam(required = false, defaultValue = "false") Boolean temporaryOnly) throws Exception {
        PdfResource deleted = pdfResourceManager.deletePdfResource(resource, temporaryOnly, false);
        if (temporaryOnly && (!deleted.isTemporary()))
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("Given resource is not temporary. check the 'temporaryOnly' parameter value.");

        this.createHistory(deleted, DocumentUsageAction.DELETE, req);
        res.setHeader("Access-Control-Allow-Origin", "*");

        return ResponseProvider.NO_CONTENT;
    }

    /**
     * Delete 메소드가 허용되지 않는 환경을 위한 래퍼입니다.
     *
     * @param req           HttpServletRequest이다.
     * @param res           HttpServletResponse이다.
     * @param resource      삭제하려는 PdfResource의 스트림닥스 식별자이다. 해당 식별자로 path variable을 만들어 준다.
     * @param temporaryOnly true인 경우 temp 플래그가 true인 리소스만 삭제 대상이며, temp가 아닌 경우 에러를 반환한다.
     * @return ResponseEntity를 리턴한다. 정상 성립시 body없이 HttpStatus.NO_CONTENT를 리턴한다.
     */
    @RequestMapping(value = "/{streamdocsId:[0-9]+}/delete", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> removeResourcePostMethodWrapper(HttpServletRequest req, HttpServletResponse res,
                                                             @PathVariable("streamdocsId") PdfResource resource,
                                                             @RequestParam(required = false, defaultValue = "false") Boolean temporaryOnly) throws Exception {
        return this.removeResource(req, res, resource, temporaryOnly);
    }

    /**
     * 모든 문서를 검색한다. 관리용이다.
     *
     * @param criteria 검색 조건
     * @return searched documents
     */
    @RequestMapping(value = "/admin", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    @AdminOnly
    public ResponseEntity<String> listDocuments(PdfResourceCriteria criteria) throws IOException {
        Map<String, Object> resourceMap = persistenceService.search(criteria);
        Map<String, Object> pageInfoMap = (Map<String, Object>) resourceMap.get("pageInfo");
        @SuppressWarnings("unchecked")
        List<PdfResource> pdfs = (List<PdfResource>) resourceMap.get("resources");

        List<ApiPdfBody.ApiResource> resources = new LinkedList<>();

        for (PdfResource fetched : pdfs)
            resources.add(sdRestConverters.apiResource(fetched, pdfResourceManager.fetchPdfAuth(fetched.getId()),
                    pdfOpenLimitService.getLimitInfo(fetched)));

        return new ResponseEntity<>(SdJsons.toJJson(new ApiPdfBody(resources, pageInfoMap)), HttpStatus.OK);
    }

    @RequestMapping(value = "/{streamdocsId:[0-9]+}/page", method = RequestMethod.PATCH, produces = "application/json; charset=UTF-8")
    public ResponseEntity<?> addDynamicPageToResource(@PathVariable("streamdocsId") PdfResource sourceResource,
                                                      @RequestParam("resourceId") String subpageResourceId, @RequestBody(required = false) final String change) throws IOException {
        PdfResource subpageResource = pdfResourceManager.fetchWithStreamdocsId(sdRestConverters.idBy(subpageResourceId));
        if (!(null == change || change.isEmpty())) pdfService.applyChanges(sourceResource, change);
        pdfService.addDynamicPage(sourceResource, subpageResource);
        return ResponseProvider.OK;
    }

    @RequestMapping(value = "/{streamdocsId:[0-9]+}/page/patch", method = RequestMethod.POST, produces = "application/json; charset=UTF-8")
    public ResponseEntity<?> patchAddDynamicPageToResource(@PathVariable("streamdocsId") PdfResource sourceResource,
                                                           @RequestParam("resourceId") String subpageResourceId, @RequestBody(required = false) final String change) throws IOException {
        return addDynamicPageToResource(sourceResource, subpageResourceId, change);
    }

    @RequestMapping(value = "/{streamdocsId:[0-9]+}/page", method = RequestMethod.DELETE)
    public ResponseEntity<?> deleteDynamicPageToResource(@PathVariable("streamdocsId") PdfResource pdf,
                                                         @RequestParam String[] pageIndices) {
        pdfService.deleteDynamicPage(pdf, pageIndices);
        return ResponseProvider.OK;
    }

    @RequestMapping(value = "/{streamdocsId:[0-9]+}/page/delete", method = RequestMethod.POST)
    public ResponseEntity<?> deleteDynamicPageToResourcePostMethodWrapper(@PathVariable("streamdocsId") PdfResource pdf,
                                                                         @RequestParam String[] pageIndices){
        return deleteDynamicPageToResource(pdf, pageIndices);
    }


    /**
     * 리소스 생성을 위한 multipart 업로드 인터페이스입니다.
     * 업로드가 완료되면 리소스 식별자 및 리소스 정보를 반환합니다.
     *
     * @param req  HTTP 클라이언트 요청 객체입니다.
     * @param type 생성하려는 리소스의 타입 문자열이며, <code>{type}ResGenerator</code> 빈을 선택하는 데 사용됩니다. 기본값은 <code>pdf</code>입니다.
     * @param form multipart/form-data에 대한 HTTP 요청을 바인딩시키기 위한 객체입니다.
     * @return 생성된 리소스 정보를 담은 {@link org.springframework.http.ResponseEntity} 객체입니다.
     * @throws IOException 입출력 예외가 발생되는 경우입니다.
     */
    @RequestMapping(method = RequestMethod.POST, consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = "application/json; charset=UTF-8")
    @ResponseBody
    public ResponseEntity<String> upload(HttpServletRequest req,
                                         @RequestParam(value = "type", defaultValue = "pdf") String type, @ModelAttribute UploadFormMultipart form) throws IOException {
        String resourceGeneratorName = type + "ResGenerator";
        return doUpload(req, resourceGeneratorName, form);
    }

    @RequestMapping(method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE, produces = "application/json; charset=UTF-8")
    public ResponseEntity<String> upload(HttpServletRequest req, @RequestBody String uploadBody) throws IOException {
        UploadForm form = SdJsons.ISO_GSON.fromJson(preprocessUploadBody(uploadBody), UploadFormUri.class);
        return this.doUpload(req, "uriResourceGenerator", form);
    }

    private JsonObject preprocessUploadBody(String uploadBody) {
        JsonObject object = SdJsons.ISO_GSON.fromJson(uploadBody, JsonObject.class);
        JsonElement typeElement = object.get("resourceType");
        String type = typeElement == null ? "uri" : typeElement.getAsString();

        if (!supportedBodyResourceType.contains(type))
            throw new StreamDocsException(SdErrors.BUSINESS_TYPE_UNSUPPORTED).message("해당 타입은 지원하지 않습니다.");

        if ("uri".equals(type)) {
            JsonArray resources = new JsonArray();
            JsonArray uris = object.remove("resources").getAsJsonArray();

            for (JsonElement uriElement : uris) {
                JsonObject resource = new JsonObject();
                String uri = uriElement.getAsString();
                resource.addProperty("uri", uri);
                resources.add(resource);
            }

            object.add("resources", resources);
        }

        return object;
    }

    private ResponseEntity<String> doUpload(HttpServletRequest req, String resourceGeneratorName, UploadForm form) throws IOException {
        PdfResource resource = applicationContext.getBean(resourceGeneratorName, ResourceGeneratable.class).generateResource(form);
        if (null != resource) {
            this.createHistory(resource, DocumentUsageAction.UPLOAD, req);
            this.pdfOpenLimitService.generatePdfOpenLimitInfo(resource, form.getMaxCount(), form.getOpenedLifespan());
        }
        return new ResponseEntity<>(resourceStringConverter.convert(resource), HttpStatus.CREATED);
    }

    /**
     * 원본 파일내 페이지별로 서식의 정보를 추출합니다.
     *
     * @param req HTTP 클라이언트 요청 객체입니다. <code>If-Modified-Since</code> 헤더를 확인합니다.
     * @param res HTTP 서버 응답 객체입니다. <code>Last-Modified</code> 헤더에 날짜를 추가합니다.
     * @param pdf 스트림닥스 식별자로 치환된 {@link PdfResource}에 대한 객체입니다.
     * @return 서식 정보에 대한 JSON 배열이 담긴 객체입니다.
     */
    @Deprecated
    @RequestMapping(value = "/{streamdocsId:[0-9]+}/page-description", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> exportPageDescription(HttpServletRequest req, HttpServletResponse res, @PathVariable("streamdocsId") PdfResource pdf) {
        File cacheFile = dapService.exportPageDescription(pdf);
        if (cacheFile != null) {
            res.addDateHeader("Last-Modified", cacheFile.lastModified());
            long ifModifiedSince = req.getDateHeader("If-Modified-Since");
            // The header date holds whole seconds, so the file time's milliseconds are dropped.
            if (ifModifiedSince == cacheFile.lastModified() / 1000L * 1000L)
                return new ResponseEntity<>(HttpStatus.NOT_MODIFIED);
        } else {
            throw new StreamDocsException(SdErrors.IO_RESOURCE_NOT_FOUND).message("page-description file not found.");
        }

        String result = new FileOperator(cacheFile).toString();
        // resourceDocName이 ERROR인 항목은 File not found로 대체
        JsonArray arr = gson.fromJson(result, JsonArray.class);
        for (int i = 0; i < arr.size(); i++) {
            JsonObject json = arr.get(i).getAsJsonObject();
            String resourceDocName = json.get("resourceDocName").getAsString();
            if ("ERROR".equals(resourceDocName)) {
                json.remove("resourceDocName");
                json.addProperty("resourceDocName", "File not found");
            }
        }

        result = arr.toString();

        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    /**
     * 원본 파일에 대한 키와 부여된 카테고리 정보를 추출합니다.
     *
     * @param pdf 스트림닥스 식별자로 치환된 {@link PdfResource}에 대한 객체입니다.
     * @return 카테고리 정보에 대한 JSON 객체가 담긴 객체입니다.
     */
    @RequestMapping(value = "/{streamdocsId:[0-9]+}/category", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> exportCategory(@PathVariable("streamdocsId") PdfResource pdf) {
        String result = dapService.exportCategory(pdf);
        if (StringUtils.isEmpty(result)) {
            result = "{}";
        }

        return new ResponseEntity<>(result, HttpStatus.OK);
    }

    /**
     * 스트림닥스 내의 PDF에 대해 특정 페이지 범위를 별도의 PDF로 분리하고 새로운 식별자를 부여합니다.
     *
     * @param srcPdf 스트림닥스 식별자로 치환된 {@link PdfResource}에 대한 객체입니다. 즉, 원본 PDF를 가리킵니다.
     * @param body   {@link HashMap} 으로 처리될 분리 대상 범위가 담긴 <code>range</code>와 임시 문서 생성 여부가 담긴 <code>temp</code>를 가진 객체입니다.
     * @return 새로 생성된 PDF의 식별자를 담은 JSON 객체가 담긴 {@link org.springframework.http.ResponseEntity} 객체입니다.
     */
    @RequestMapping(value = "/{streamdocsId:[0-9]+}/split", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> splitDocument(@PathVariable("streamdocsId") PdfResource srcPdf, @RequestBody String body) {
        Map<String, Object> params = SdJsons.ISO_GSON.fromJson(body, HashMap.class);
        String range = (String) params.get("range");
        Boolean isTemp = (Boolean) params.get("temp");

        if (range == null)
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("Range 정보가 누락되었습니다.");

        if (isTemp == null)
            isTemp = false;

        PdfResource pdf = pdfService.extractPagesToPdf(srcPdf, new PdfioRange(range));
        pdf.setTemporary(isTemp);
        pdf.setDocName("split");
        persistenceService.register(pdf);

        Map<String, String> map = new HashMap<String, String>();
        map.put("streamdocsId", pdf.getAppropriateId());

        return new ResponseEntity<>(SdJsons.toIsoJson(map), HttpStatus.CREATED);
    }

    /**
     * PDF 파일 병합을 위해서 병합하고자 하는 PDF에 대한 식별자 및 병합하고자 하는 페이지 영역과 함께 원본 PDF에 병합을 요청하는 요청입니다.
     *
     * @param pdf         병합 결과가 수록될 스트림닥스 식별자로 치환된 {@link PdfResource}에 대한 객체입니다. 즉, 원본 PDF를 가리킵니다.
     * @param mergeParams 병합할 대상과 범위를 나타내는 {@link MergeParams} 객체가 들어갑니다.
     * @return 생성 완료를 나타내는 <code>HttpStatus.CREATED</code> 가 담긴 {@link org.springframework.http.ResponseEntity} 객체입니다.
     */
    @RequestMapping(value = "/{streamdocsId:[0-9]+}/merge", method = RequestMethod.PUT, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<?> mergeDocuments(@PathVariable("streamdocsId") PdfResource pdf, @RequestBody MergeParams mergeParams) {
        if (pdf.isDap())
            throw new StreamDocsException(SdErrors.BUSINESS_TYPE_UNSUPPORTED).message("DAP 포맷은 지원하지 않습니다.");

        JsonArray deliverArray = new JsonArray();

        for (MergeParam param : mergeParams.getMergeTargets()) {
            String resourceId = StringUtils.isNumeric(param.getId())
                    ? param.getId()
                    : AESUtils.decrypt(param.getId());

            PdfResource targetPdf = pdfResourceManager.fetchWithStreamdocsId(resourceId);

            if (targetPdf.isDap())
                throw new StreamDocsException(SdErrors.BUSINESS_TYPE_UNSUPPORTED).message("DAP 포맷은 지원하지 않습니다.");

            JsonObject mergeObj = new JsonObject();
            mergeObj.addProperty("srcFilePath", targetPdf.resourcePath());
            mergeObj.addProperty("range", param.getRange());
            deliverArray.add(mergeObj);
        }

        pdfService.merge(pdf, deliverArray.toString());

        return ResponseProvider.CREATED;
    }

    @RequestMapping(value = "/{streamdocsId:[0-9]+}/merge/put", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<?> putMergeDocuments(@PathVariable("streamdocsId") PdfResource pdf, @RequestBody MergeParams mergeParams) {
        return mergeDocuments(pdf, mergeParams);
    }

    /**
     * PDF 원본에 대해 사용자 또는 소유자가 열람할 수 있는 권한을 검증하고, 인증 정보를 쿠키(<code>Cookie</code>)로 등록합니다.
     *
     * @param req           HTTP 요청 객체입니다.
     * @param res           HTTP 응답 객체입니다.
     * @param streamdocsId  스트림닥스 식별자입니다.
     * @param body          권한 검증을 위해 암호(<code>password</code>)를 담은 JSON 문자열입니다.
     * @return 인증 결과 JSON을 담은 {@link ResponseEntity} 객체입니다.
     */
    @RequestMapping(value = "/{streamdocsId:[0-9]+}/auth", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<String> auth(HttpServletRequest req, HttpServletResponse res, @PathVariable("streamdocsId") String streamdocsId, @RequestBody String body) {
        PdfResource pdf = pdfResourceManager.fetchWithStreamdocsId(streamdocsId);
        if (null == pdf)
            throw new StreamDocsException(SdErrors.VIEW_DOCUMENT_NOTFOUND).message("요청된 ID를 갖는 문서를 찾을 수 없습니다.");

        ViewCountChecker.incrementCount(req);

        JsonObject object = SdJsons.ISO_GSON.fromJson(body, JsonObject.class);

        JsonElement jsonElement = object.get("password");
        String password = null == jsonElement ? "" : jsonElement.getAsString();
        if (StringUtils.isNotEmpty(pdf.getDocPassword()))
            password = pdf.getDocPassword();
        else if (StringUtils.isNotEmpty(password)) {
            String key = pdf.getAppropriateId().substring(0, 16);
            password = AESUtils.decrypt(key, password);
        }

        pdf.setPassword(password);
        String auth = "{\"openedWithOwnerPassword\":true}";
        HttpStatus statusCode = HttpStatus.OK;
        if (pdfResourceManager.isPdf(pdf)) {
            auth = authenticator.auth(pdf, false);

            if (null == auth)
                throw new StreamDocsException(SdErrors.BUSINESS_DOCUMENT_ENCRYPTED);

            res.addCookie(docAuthService.generate(req, pdf));
        }

        return new ResponseEntity<>(auth, statusCode);
    }

    private void createHistory(PdfResource resource, DocumentUsageAction action, HttpServletRequest req) {
        this.documentHistoryService.create(resource, action, HttpUtils.parseProperClientIp(req), HttpUtils.userAgent(req));
    }
}
