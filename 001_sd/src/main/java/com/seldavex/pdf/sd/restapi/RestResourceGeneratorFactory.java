/*
 * Turns uploaded files, or lists of resource URIs, into registered PDF resources and exposes each
 * variant as a Spring bean. The single-file path copies the upload into today's resource
 * directory, runs the "pre-upload.json" hook on it, fills a ResourceInfo and hands it to
 * PdfResourceManager. The DAP path generates an id, lets a subclass produce one
 * ResourceGeneratorParams per input, fetches and hooks each one, and adds it to a DapBuilder. The
 * built dap file is then registered the same way. Both paths apply form fields through
 * enrichUsingUploadForm and delete their temporary files in finally blocks.
 */
package com.seldavex.pdf.sd.restapi;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.code.SeldavexProducts;
import com.seldavex.common.util.FileNameUtils;
import com.seldavex.common.util.IdHandler;
import com.seldavex.common.util.Is;
import com.seldavex.common.util.UriResource;
import com.seldavex.file.Mimes;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.HookService;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.lang.HookEvent;
import com.seldavex.pdf.sd.core.repo.PdfResourceFetchable;
import com.seldavex.pdf.sd.core.repo.PdfResourceFetcherFactory;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.pdf.sd.dap.DapBuilder;
import com.seldavex.pdf.sd.dap.Resource;
import com.seldavex.pdf.sd.dap.ResourceTypes;
import com.seldavex.pdf.sd.doc.PdfResourceManager;
import com.seldavex.pdf.sd.doc.ResourceGeneratable;
import com.seldavex.pdf.sd.doc.ResourceInfo;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.style.ToStringCreator;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Configuration
class RestResourceGeneratorFactory {

    protected final Logger log = LoggerFactory.getLogger(RestResourceGeneratorFactory.class);

    @Autowired
    private IdHandler idHandler;
    @Autowired
    private PdfResourceManager manager;
    @Autowired
    private HookService hookService;

    @Autowired
    @Qualifier("pdfResourceFetcherFactoryDap")
    private PdfResourceFetcherFactory providerFactoryDap;
    @Autowired
    @Qualifier("pdfResourceFetcherFactory")
    private PdfResourceFetcherFactory providerFactory;

    /**
     * Resolved from the streamdocs.home property plus "/temp". It is the DapBuilder workspace and
     * the folder for multipart copies made by dapResGenerator.
     */
    @Value("${streamdocs.home}/temp")
    private File tempDir;

    /**
     * A null form returns info untouched. Category, password, external id, description, doc name,
     * lifespan and expiry are always overwritten, even with null. The five permission flags are
     * only overwritten when the form supplies a non-null value, so info keeps its own defaults
     * otherwise. Returns the same instance it was given.
     */
    private ResourceInfo enrichUsingUploadForm(UploadForm form, ResourceInfo info) {
        if (form == null) {
            return info;
        }

        info.setCategory(form.getCategory());
        info.setPassword(form.getPassword());
        info.setExternalId(form.getExternalId());
        info.setDescription(form.getDescription());
        info.setDocName(form.getDocName());
        info.setLifespan(form.getLifespan());
        info.setExpiredAt(form.getExpiredAt());
        if (null != form.getSave()) {
            info.setSave(form.getSave());
        }
        if (null != form.getDownload()) {
            info.setDownload(form.getDownload());
        }
        if (null != form.getPrint()) {
            info.setPrint(form.getPrint());
        }
        if (null != form.getAnnots()) {
            info.setAnnots(form.getAnnots());
        }
        if (null != form.getForm()) {
            info.setForm(form.getForm());
        }
        return info;
    }

    /**
     * Registers exactly one uploaded PDF per request, without building a DAP.
     */
    @Bean(name = "pdfResGenerator")
    public ResourceGeneratable<UploadFormMultipart> pdfResGenerator() {

        return new AbstractPdfResourceGenerator<UploadFormMultipart>() {

            @Override
            public PdfResource generateResource(UploadFormMultipart form) throws IOException {
                List<MultipartFile> pdfs = form.getPdf();
                // Zero files fail here just as two or more do: an empty list has size 0 and two
                // parts have size 2, so both throw.
                if (pdfs.size() != 1) {
                    throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("Too many files%s", pdfs);
                }

                final MultipartFile multipartFile = pdfs.get(0);
                // A file with the "dap" extension cannot be registered through this single-file
                // generator.
                if ("dap".equals(FileNameUtils.getExtension(multipartFile.getOriginalFilename()))) {
                    throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message(
                            "Not allowed filetype=" + multipartFile.getOriginalFilename());
                }
                return super.generate(multipartFile, form);
            }
        };
    }

    @Deprecated
    @Bean(name = "pdfFileResGenerator")
    public ResourceGeneratable<MultipartFile> pdfFileResGenerator() {
        return new AbstractPdfResourceGenerator<MultipartFile>() {
            @Override
            public PdfResource generateResource(MultipartFile file) throws IOException {
                return super.generate(file, null);
            }
        };
    }

    /**
     * Builds a DAP from multipart uploads. Each part is saved as a temporary file in tempDir and
     * handed on as a file URI.
     */
    @Bean(name = "dapResGenerator")
    public ResourceGeneratable<UploadFormMultipart> dapResourceGenerator() {
        return new AbstractDapResourceGenerator<UploadFormMultipart>() {

            /**
             * from pdf to temp -> return
             */
            @Override
            protected List<ResourceGeneratorParams> copyResource(UploadFormMultipart form, final long id)
                    throws IOException {
                final List<ResourceGeneratorParams> params = new LinkedList<ResourceGeneratorParams>();
                // With no files, an empty list is returned and create() adds no resources to the
                // builder.
                if (Is.empty(form.getPdf())) {
                    return params;
                }

                for (MultipartFile multipartFile : form.getPdf()) {

                    final ResourceGeneratorParams param = new ResourceGeneratorParams();

                    final String contentType = multipartFile.getContentType();
                    if (Is.notEmpty(contentType) && StringUtils.startsWithIgnoreCase(contentType, "image/")) {
                        param.mimeType = contentType;
                    } else {
                        param.mimeType = "application/pdf";
                    }

                    param.name = multipartFile.getOriginalFilename();
                    // Logs each name as given and again with its UTF-8 bytes read as EUC-KR.
                    if (log.isDebugEnabled()) {
                        log.debug("file name : {}, {} original name : {}, {}", param.name,
                                new String(param.name.getBytes("utf-8"), "euc-kr"), multipartFile.getName(),
                                new String(multipartFile.getName().getBytes("utf-8"), "euc-kr"));
                    }
                    // createTempFile needs the folder to exist.
                    tempDir.mkdirs();
                    // The temp file keeps the upload's extension, for example "report.pdf" gives
                    // "UPLOADED_<random>.pdf". Setting param.file lets create()'s finally delete
                    // the copy.
                    param.file = File.createTempFile("UPLOADED_", "." + FileNameUtils.getExtension(param.name), tempDir);
                    multipartFile.transferTo(param.file);
                    // The fetcher factory receives a local file: URI pointing at the copy.
                    param.uri = param.file.toURI().toString();
                    params.add(param);
                }
                return params;
            }
        };
    }

    /**
     * Builds a DAP from URI references. Nothing is copied here, and mimeType stays null so
     * create() detects it from the fetched file.
     */
    @Bean(name = "uriResourceGenerator")
    public ResourceGeneratable<UploadFormUri> uriResourceGenerator() {

        return new AbstractDapResourceGenerator<UploadFormUri>() {

            @Override
            protected List<ResourceGeneratorParams> copyResource(final UploadFormUri form, long id) throws IOException {
                final List<UploadFormUri.DapResource> resources = form.getResources();
                final List<ResourceGeneratorParams> params = new LinkedList<ResourceGeneratorParams>();
                for (UploadFormUri.DapResource resource : resources) {
                    final ResourceGeneratorParams param = new ResourceGeneratorParams();
                    param.name = resource.getName();
                    // The call goes through the @Configuration bean method, so Spring returns its
                    // container-managed UriFixer rather than a new instance on each call.
                    param.uri = uriFixer().fix(resource.getUri());
                    params.add(param);
                }
                return params;

            }
        };
    }

    @Bean
    UriFixer uriFixer() {
        return new UriFixer(StreamdocsSettings.documentUriPrefix());
    }

    /**
     * Makes resource strings absolute by adding a configured prefix when they carry no scheme.
     */
    class UriFixer {
        private final String prefix;

        public UriFixer(String uriPrefix) {
            this.prefix = uriPrefix;
        }

        /**
         * A string that fails URI parsing is treated as a file path, which gives a file: URI. For
         * example, "a b.pdf" becomes the absolute file URI ending in "a%20b.pdf". A parsed URI
         * without a scheme is retried with the prefix in front. With prefix "file:/srv/docs/",
         * "a.pdf" becomes "file:/srv/docs/a.pdf".
         */
        public String fix(String uriString) {
            URI uri;
            try {
                uri = new URI(uriString);
            } catch (URISyntaxException e) {
                uri = new File(uriString).toURI();
            }
            return (StringUtils.isEmpty(uri.getScheme())) ? fix(prefix + uriString) : uri.toString();
        }
    }

    /**
     * Holds the shared single-file upload logic used by pdfResGenerator and pdfFileResGenerator.
     */
    private abstract class AbstractPdfResourceGenerator<T> implements ResourceGeneratable<T> {
        /**
         * upload file 생성.
         */
        protected PdfResource generate(MultipartFile file, UploadForm opts) throws IOException {
            final String givenName;
            // The chosen name also decides the temp file's extension and becomes the resource's
            // name in ResourceInfo.
            if (opts != null && Is.notEmpty(opts.getName())) {
                givenName = opts.getName();
            } else {
                givenName = file.getOriginalFilename();
            }

            final File uniqueFile = File.createTempFile("UPLOADED_", "." + FileNameUtils.getExtension(givenName),
                    StreamdocsUtils.resourceDirToday(true));
            // Starts equal to uniqueFile so the finally block can tell whether the hook produced a
            // separate file, even when transferTo or the hook throws.
            File hookResult = uniqueFile;
            try {
                file.transferTo(uniqueFile);
                hookResult = hookService.hook(new HookEvent("pre-upload.json", uniqueFile));

                // The hook's output is registered, not the raw upload. The empty id array
                // contrasts with the DAP path, which passes its generated id.
                final ResourceInfo resInfo = new ResourceInfo(hookResult.toURI().toString(), null, givenName, new Long[0]);
                enrichUsingUploadForm(opts, resInfo);
                return manager.generateResource(resInfo);
            } finally {
                // Cleanup runs on success too, straight after manager.generateResource returns. A
                // distinct hook output loses its whole parent directory, and the upload copy is
                // always deleted.
                if (!hookResult.equals(uniqueFile)) {
                    com.seldavex.common.util.FileUtils.deleteDir(hookResult.getParentFile());
                }
                uniqueFile.delete();
            }
        }
    }

    /**
     * upload dap 생성.
     */
    private abstract class AbstractDapResourceGenerator<T extends UploadForm> implements ResourceGeneratable<T> {

        /**
         * One id is generated per call. It is passed to copyResource and every fetcher, and it is
         * stored as the resource's id list.
         */
        @Override
        public PdfResource generateResource(T form) throws IOException {

            final long generateId = idHandler.generateId();
            DapBuilder builder = null;
            File dapFile = null;
            try {
                /* generate dap */
                builder = create(form, generateId);

                /* serialize dap */
                dapFile = builder.build();

                // For multipart DAP forms, the builder's output is replaced by the DAP text the
                // client sent.
                if (form instanceof UploadFormMultipartDap) {
                    postDapFileHandle((UploadFormMultipartDap) form, dapFile);
                }

                // With no name in the form, the generated dap file's own name is used.
                final String givenName = (StringUtils.isEmpty(form.getName())) ? dapFile.getName() : form.getName();
                if (log.isDebugEnabled()) {
                    log.debug("DapFile = {} - {}\n{}", givenName, dapFile, IOUtils
                            .toString(dapFile.toURI(), StreamdocsConstants.defaultCharset()));
                }

                final ResourceInfo resourceInfo = new ResourceInfo(dapFile.toURI().toString(), form.getExternalId(),
                        givenName, new Long[] { generateId });

                enrichUsingUploadForm(form, resourceInfo);
                return manager.generateResource(resourceInfo);

            } catch (Exception e) {
                // The builder is still null when create() threw, so nothing is deleted here.
                // create() cleans up its own temporary copies in that case. SeldavexExceptions
                // pass through, and any other exception becomes REGISTER_DOCUMENT_FAIL.
                deleteResourceFiles(builder);
                throw (e instanceof SeldavexException) ? (SeldavexException) e : new StreamDocsException(
                        SdErrors.REGISTER_DOCUMENT_FAIL, e);
            } finally {
                // The dap file is removed whether registration succeeded or failed. Recursive
                // deletion also covers a directory.
                deleteDap(dapFile);
            }
        }

        @Deprecated
        private void postDapFileHandle(final UploadFormMultipartDap form, File dapFile) throws IOException {
            // When the client's DAP has an empty "<resources/>" element, the resources block from
            // the built file is spliced in. The pattern starts at "<resources>" and greedily runs
            // to the last "</resources>". For example, "<d><resources><r/></resources></d>" yields
            // "<resources><r/></resources>".
            String serializedDap = form.getSerializedDap();
            /* take the resources section from the built dap when the serialized one has none */
            if (serializedDap.contains("<resources/>")) {
                final String legacyDapContents = UriResource.of(dapFile.toURI()).read("UTF-8");
                final Matcher matcher = Pattern.compile("(?=\\<resources\\>)[\\s\\S]*(?>\\<\\/resources\\>)").matcher(
                        legacyDapContents);
                if (matcher.find()) {
                    serializedDap = serializedDap.replace("<resources/>", matcher.group());
                    FileUtils.writeStringToFile(dapFile, serializedDap, "UTF-8", false);
                }
            }
            // Either way, the dap file ends up holding the client's DAP text, spliced or not, in
            // place of what the builder wrote.
            FileUtils.writeStringToFile(dapFile, serializedDap, "UTF-8", false);
        }

        /**
         * Fetches each param through the DAP fetcher factory, runs the hook on it, settles its
         * MIME type and name, and adds it as a DOCUMENT by canonical path.
         */
        private DapBuilder create(T form, long id) throws IOException {

            final DapBuilder dapBuilder = new DapBuilder().setWorkspace(tempDir);
            final List<ResourceGeneratorParams> params = copyResource(form, id);
            // Only UploadFormUri forms can ask to ignore failing resources or set a DAP category.
            // Other forms always fetch with the flag false.
            UploadFormUri extraForm = (UploadFormUri.class.isInstance(form) ) ? UploadFormUri.class.cast(form) : null;
            try {

                for (ResourceGeneratorParams param : params) {
                    final PdfResourceFetchable provider = providerFactoryDap.create(param.uri);
                    final PdfResource fetched = provider.fetch(param.uri,
                            extraForm != null && extraForm.isIgnoreErrorResource(), id);

                    final File src = fetched.resource();

                    // The hook runs before MIME detection, so detection sees the hooked content.
                    hook(param, src);

                    if (null == param.mimeType && src.isFile()) {
                        param.mimeType = Mimes.global().detect(src);
                    }
                    final String filename;
                    // Without a name, the file name is taken from the URL-decoded URI. Given names
                    // are URL-decoded too, so "%20" and "+" both become spaces.
                    if (StringUtils.isEmpty(param.name)) {
                        final String uri = URLDecoder.decode(param.uri, "UTF-8");
                        filename = FileNameUtils.getName(uri);
                    } else {
                        filename = URLDecoder.decode(param.name, "UTF-8");
                    }
                    dapBuilder.add(Resource.create().mimeType(param.mimeType).path(src.getCanonicalPath())
                            .name(filename).type(ResourceTypes.DOCUMENT));
                }

                if (null != extraForm) {
                    dapBuilder.setDapCategory(extraForm.getDapCategory());
                }

            } catch (Exception e) {
                // StreamDocsExceptions pass through. Everything else, including other
                // SeldavexExceptions, becomes a COMMON 140000 error.
                throw (e instanceof StreamDocsException) ? (StreamDocsException) e : new SeldavexException(
                        SeldavexProducts.COMMON, 140000, e);
            } finally {
                // Runs on success and on failure. It removes hook output directories and multipart
                // temp copies. The fetched source files stay, because the builder refers to their
                // paths.
                for (ResourceGeneratorParams param : params) {
                    if (param.hookResult != null) {
                        com.seldavex.common.util.FileUtils.deleteDir(param.hookResult.getParentFile());
                    }
                    if (param.file != null) {
                        param.file.delete();
                    }
                }
            }

            return dapBuilder;
        }

        /**
         * When the hook returns a different file, that file is moved over src. This keeps the path
         * later added to the builder unchanged. The hook file's directory is recorded for cleanup
         * in create().
         */
        private void hook(ResourceGeneratorParams param, File src) throws IOException {
            final File trg = hookService.hook(new HookEvent("pre-upload.json", src));
            if (!src.equals(trg)) {
                param.hookResult = trg;

                src.delete();
                FileUtils.moveFile(trg, src);
            }
        }

        /**
         * copy resources
         */
        protected abstract List<ResourceGeneratorParams> copyResource(T form, long id) throws IOException;

        /**
         * delete copied resources.
         */
        private void deleteResourceFiles(DapBuilder builder) throws IOException {
            // Null means create() failed before returning a builder.
            if (null == builder) {
                return;
            }
            final List<Resource> resources = builder.getResources();

            log.info("Deleting refrence ressources - {}", resources);
            for (Resource resource : resources) {
                // File.delete reports failure only by returning false, so files that cannot be
                // deleted are skipped silently.
                new File(resource.getPath()).delete();
            }
        }

        /**
         * dap 파일 삭제.
         */
        private void deleteDap(File dapFile) throws IOException {
            if (null == dapFile || !dapFile.exists()) {
                return;
            }

            // The log records whether recursive deletion succeeded.
            log.info("Deleting generated dapFile - {} - {}", dapFile.getCanonicalPath(),
                    FileSystemUtils.deleteRecursively(dapFile));
        }
    }

    /**
     * Carries per-resource data from copyResource to create. file is set only for multipart temp
     * copies, and hookResult only when the hook produced a separate file.
     */
    private static class ResourceGeneratorParams {
        public String mimeType, name, uri;
        public File file;
        public transient File hookResult;

        @Override
        public String toString() {
            return new ToStringCreator(this).append("mimeType", mimeType).append("name", name).append("uri", uri)
                    .append("file", file).toString();
        }
    }
}
