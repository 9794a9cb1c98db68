/*
 * Collects everything needed for one pdfio run: fluent setters either write straight into the
 * wrapped PdfioCl or keep module-side settings such as suffix, bulk, range, retry count and input
 * resource contents. SdPdfioClBuilder reads the package-visible fields when buildClContext is
 * called and also supplies the output location, which is computed once and then cached. Running is
 * handed to SdPdfioClExecutor, synchronously through execute or asynchronously through async, so
 * all settings should be in place before either call.
 */
package com.seldavex.pdf.sd.core.module;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.lang.SdFileContext;
import com.seldavex.pdf.sd.core.lang.SdFileLocation;
import com.seldavex.pdf.sd.core.lang.SdFilenameFixed;
import com.seldavex.process.module.PdfioCl;
import com.seldavex.process.module.PdfioClContext;
import com.seldavex.process.module.PdfioClExecutorListenable;
import com.seldavex.process.module.PdfioOperation;
import com.seldavex.process.module.PdfioRange;
import com.seldavex.process.module.PdfioTarget;
import com.seldavex.process.module.PdfioTask;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Future;

public class SdPdfioClContext implements SdPdfioClEventTarget,
        SdFileContext, SdFileLocation, SdFilenameFixed, SdAlterTarget {

    private final SdPdfioClExecutor executor;

    private final SdPdfioClBuilder builder;

    private final PdfResource resource;

    /**
     * Target, task, input, output and options are held only here; the getters of this class read
     * them back from it.
     */
    final PdfioCl commandLine;

    final File root;

    private String fixedFilename;

    /**
     * Null lets the builder choose directory or file output for extract from the target and output
     * type; true or false overrides that choice.
     */
    Boolean bulk;

    /**
     * Set to true by the constructor, so concatenation is on unless turned off.
     */
    private boolean concat;

    /**
     * <p>
     * output 파일의 확장자. 기본값은 <code>json</code>이다.
     * </p>
     */
    private String extension = "json";

    /**
     * <p>
     * 경로 조작이 필요할 때 사용한다.
     * </p>
     */
    private String subPath;

    /**
     * {@code pdfio} output file name 에 suffix 로 붙는다.
     */
    private String[] suffix;

    /**
     * Written by the builder to an input resource file in the workspace; setInputResourceContents
     * rejects anything shorter than two characters.
     */
    CharSequence inputResourceContents;

    PdfioClExecutorListenable successListener;

    /**
     * <p>
     * 현재는 <code>pdfio</code> 실행시에 사용되며 최초 실행에는 포함하지 않은 횟수를 재시도 한다.
     * </p>
     * 
     * N번이라고 설정된 값은 실제 {@code execute API} 호출시 N+1회를 요청한다.
     * 기본 설정 0은 실행시 {@code execute API} 호출 재시도를 하지 않는다.
     */
    int maxRetry = 0;

    /**
     * Copied to the command line by the builder only when not null.
     */
    private PdfioRange range;

    private String alterTarget;

    /**
     * Filled by setOutput or by the first outputLocation call; once set, later changes to task or
     * input do not move it.
     */
    private transient File cacheOutputLocation;

    /**
     * Set by the builder's createWorkspace; build places the input resource and output paths under
     * it.
     */
    transient File workspace;

    /**
     * When true, the builder leaves demo mode as the command line has it.
     */
    private boolean download;

    SdPdfioClContext(
            SdPdfioClBuilder builder,
            SdPdfioClExecutor executor,
            File root,
            PdfResource resource,
            PdfioCl commandLine) {
        super();
        this.builder = builder;
        this.commandLine = commandLine;
        this.executor = executor;
        this.resource = resource;
        this.root = root;
        this.concat = true;
    }

    @Override
    public File getRoot() {
        return root;
    }

    public PdfResource getResource() {
        return resource;
    }

    /**
     * A null string clears the range; otherwise the text is parsed by PdfioRange.create.
     */
    public SdPdfioClContext setRange(String range) {
        return setRange(null == range ? null : PdfioRange.create(range));
    }

    public SdPdfioClContext setRange(PdfioRange range) {
        this.range = range;
        return this;
    }

    @Override
    public PdfioRange getRange() {
        return range;
    }

    public SdPdfioClContext setAlterTarget(String alterTarget) {
        this.alterTarget = alterTarget;
        return this;
    }

    @Override
    public String getAlterTarget() {
        return alterTarget;
    }

    /**
     * Always false here, so the builder never uses its temp subdirectory for this class.
     */
    @Override
    public boolean isTemporary() {
        return false;
    }

    public SdPdfioClContext setExtension(String extension) {
        this.extension = extension;
        return this;
    }

    @Override
    public String getExtension() {
        return extension;
    }

    public SdPdfioClContext setSubPath(String subPath) {
        this.subPath = subPath;
        return this;
    }

    @Override
    public String getSubPath() {
        return subPath;
    }

    /**
     * output type 을 설정하고 {@code pdfio} output file name 의 suffix 에도 덧붙인다.
     */
    public SdPdfioClContext outputTypeWithSuffix(String outputType) {

        setOutputType(outputType);

        // Example: with suffix [150, 80], outputTypeWithSuffix(png) makes a new array [150, 80,
        // png]; with no suffix yet it becomes [png].
        if (null == suffix) {
            suffix(outputType);
        } else {
            // Copying into a longer array leaves the array the caller passed to suffix unchanged.
            suffix = Arrays.copyOf(getSuffix(), getSuffix().length + 1);
            getSuffix()[getSuffix().length - 1] = outputType;
        }

        return this;
    }

    /**
     * {@code pdfio} output file name 에 suffix 로 붙는다.
     */
    public SdPdfioClContext suffix(String... suffix) {
        // Replaces any earlier suffix, including entries appended by outputTypeWithSuffix; the
        // array is stored as given.
        this.suffix = suffix;
        return this;
    }

    @Override
    public String[] getSuffix() {
        return suffix;
    }

    public SdPdfioClContext setBulk(Boolean bulk) {
        this.bulk = bulk;
        return this;
    }

    public SdPdfioClContext setInputResourceContents(CharSequence inputResourceContents) {

        final int length = null == inputResourceContents ? 0 : inputResourceContents.length();

        // Null and empty both count as length zero, so null, empty and one-character contents are
        // rejected, while {} with length two passes.
        if (1 >= length) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
                    .message("Invaild inputResourceContents.");
        }

        this.inputResourceContents = inputResourceContents;

        return this;
    }

    public SdPdfioClContext onSuccess(PdfioClExecutorListenable successListener) {
        this.successListener = successListener;
        return this;
    }

    public SdPdfioClContext setMaxRetry(int maxRetry) {
        // Negative counts are clamped to zero, which means a single call with no retry.
        this.maxRetry = Math.max(maxRetry, 0);
        return this;
    }

    public SdPdfioClContext setConcat(Boolean concat) {
        this.concat = concat;
        return this;
    }

    public boolean isConcat() {
        return concat;
    }

    /**
     * 이미지 변환 시 출력 파라미터 설정
     * 
     * @param imageFormat
     *            포멧
     * @param dpi
     * @param jpegQuality
     */
    public SdPdfioClContext renderOption(String imageFormat, String dpi, String jpegQuality) {

        // The jpeg-quality option is added only when a quality is given.
        if (null != jpegQuality) {
            option("jpeg-quality", jpegQuality);
        }

        // Example: renderOption(png, 150, null) sets extension png, resolution 150, suffix [150,
        // null] and option format=png; the suffix replaces any earlier one, so
        // outputTypeWithSuffix must come afterwards to keep its entry.
        return setExtension(imageFormat)
                .setResolution(dpi)
                .suffix(dpi, jpegQuality)
                .option("format", imageFormat);
    }

    @Override
    public String getFixedFilename() {
        return fixedFilename;
    }

    public SdPdfioClContext setFixedFilename(String filename) {
        this.fixedFilename = filename;
        return this;
    }

    /**
     * {@code executor} 로 동기 또는 비동기 실행한다.
     * 
     * @param async
     *            true 일 경우 비동기 실행
     * @return {@code this}
     */
    public SdPdfioClContext execute(boolean async) {
        // The async branch drops the returned Future, so the caller of this overload cannot wait
        // on the result.
        if (async) {
            async();
        } else {
            execute();
        }
        return this;
    }

    /**
     * {@code executor} 로 비동기 실행한다.
     * 
     * @return {@code return executor.async(this)}
     */
    public Future<File> async() {
        return executor.async(this);
    }

    /**
     * {@code executor} 로 동기 실행한다.
     * 
     * @return {@code return executor.execute(this)}
     */
    public File execute() {
        return executor.execute(this);
    }

    @Override
    public Runnable toRunnable() {
        return executor.taskOf(this);
    }

    public SdPdfioClContext setOutput(File output) {
        // Setting both the cache and the command line keeps outputLocation consistent with the
        // real output, and the builder keeps an existing output instead of computing one.
        cacheOutputLocation = output;
        commandLine.setOutput(output);
        return this;
    }

    @Override
    public File outputLocation() {
        final File outputFile;
        // The first call asks the builder, which uses either a new version beside the input or a
        // repository location; later calls reuse that file.
        if (null == this.cacheOutputLocation) {
            this.cacheOutputLocation = outputFile = builder.buildOutputFile(this);
        } else {
            outputFile = this.cacheOutputLocation;
        }
        return outputFile;
    }

    /**
     * Delegates to the builder, which edits this context's command line in place before wrapping
     * it.
     */
    PdfioClContext buildClContext() throws IOException {
        return builder.build(this);
    }

    /**
     * Both the target and the task must match the command line's current strings.
     */
    public boolean matches(PdfioTarget target, PdfioTask task) {
        return target.matches(getTarget()) && task.matches(getTask());
    }

    public SdPdfioClContext setTarget(PdfioTarget target) {
        this.commandLine.setTarget(target);
        return this;
    }

    public SdPdfioClContext setTask(PdfioTask task) {
        this.commandLine.setTask(task);
        return this;
    }

    public SdPdfioClContext setInputResourceType(String inputResourceType) {
        this.commandLine.setInputResourceType(inputResourceType);
        return this;
    }

    public SdPdfioClContext setOperation(PdfioOperation operation) {
        this.commandLine.setOperation(operation);
        return this;
    }

    public SdPdfioClContext setOid(String oid) {
        // Long.parseLong throws NumberFormatException for null or non-numeric text, before
        // anything reaches the command line.
        return setOid(Long.valueOf(Long.parseLong(oid)));
    }

    public SdPdfioClContext setOid(Long oid) {
        this.commandLine.setOid(oid);
        return this;
    }

    public SdPdfioClContext setInputResource(File ircFile) {
        this.commandLine.setInputResource(ircFile);
        return this;
    }

    public SdPdfioClContext option(String key, String value) {
        this.commandLine.option(key, value);
        return this;
    }

    public SdPdfioClContext setDocFormat(String docFormat) {
        this.commandLine.setDocFormat(docFormat);
        return this;
    }

    public SdPdfioClContext setThumbnailMaxWidth(String width) {
        this.commandLine.setThumbnailMaxWidth(width);
        return this;
    }

    public SdPdfioClContext setThumbnailMaxHeight(String height) {
        this.commandLine.setThumbnailMaxHeight(height);
        return this;
    }

    public SdPdfioClContext setResolution(String resolution) {
        this.commandLine.setResolution(resolution);
        return this;
    }

    public SdPdfioClContext setAdditionalFontInfo(String additionalFontInfo) {
        this.commandLine.setAdditionalFontInfo(additionalFontInfo);
        return this;
    }

    public SdPdfioClContext setKeyword(String keyword) {
        this.commandLine.setKeyword(keyword);
        return this;
    }

    public SdPdfioClContext setInput(File input) {
        this.commandLine.setInput(input);
        return this;
    }

    public SdPdfioClContext setOutputType(String outputType) {
        this.commandLine.setOutputType(outputType);
        return this;
    }

    public SdPdfioClContext setPassword(String password) {
        this.commandLine.setPassword(password);
        return this;
    }

    public SdPdfioClContext setDownload(boolean download) {
        this.download = download;
        return this;
    }

    public Integer getTimeout() {
        return this.commandLine.getTimeout();
    }

    @Override
    public String getTarget() {
        return this.commandLine.getTarget();
    }

    @Override
    public String getTask() {
        return this.commandLine.getTask();
    }

    public boolean isDownload() {
        return this.download;
    }
}
