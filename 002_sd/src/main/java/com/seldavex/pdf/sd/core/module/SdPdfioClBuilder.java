/*
 * Prepares an SdPdfioClContext for running by editing its PdfioCl in place: it writes the input
 * resource file, chooses the output path, copies the range and may switch demo mode off, then
 * wraps the command line in a PdfioClContext with the success listener and retry count.
 * createWorkspace must run before build, because both the input resource and the output are placed
 * in the workspace, and clearWorkspace removes it afterwards.
 */
package com.seldavex.pdf.sd.core.module;

import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.repo.SdFileRepository;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.process.module.PdfioCl;
import com.seldavex.process.module.PdfioClContext;
import com.seldavex.process.module.PdfioClExecutorListenable;
import com.seldavex.process.module.PdfioTarget;
import com.seldavex.process.module.PdfioTask;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SdPdfioClBuilder {

    protected final transient Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Tasks whose output file is a new version beside the input file instead of a repository
     * location; checked in buildOutputFile.
     */
    private final Set<String> tasksNewVersion;

    /**
     * Targets whose extract output defaults to the workspace directory rather than a single file
     * when bulk is left null.
     */
    private final Set<String> targetsBulk;

    /**
     * Output types that keep extract output as a single file even for a target in targetsBulk.
     */
    private final Set<String> targetsFile;

    /**
     * Lower-cased task names for which isDisableDemo turns demo mode off outside downloads.
     */
    private final transient Set<String> versionUpTasks = new HashSet<String>(Arrays.asList(
            PdfioTask.APPLY.name().toLowerCase(),
            PdfioTask.TRANSFORM.name().toLowerCase(),
            PdfioTask.MERGE.name().toLowerCase()));

    private final SdFileRepository fileRepository;

    @Autowired
    SdPdfioClBuilder(SdFileRepository fileRepository) {
        super();

        this.fileRepository = fileRepository;
        this.tasksNewVersion
                = new HashSet<String>(Arrays.asList(
                        PdfioTask.APPLY.toString(),
                        PdfioTask.TRANSFORM.toString(),
                        PdfioTask.MERGE.toString()));

        this.targetsBulk = new HashSet<String>(Arrays.asList(
                PdfioTarget.PRELOAD_IMAGE.toString(),
                PdfioTarget.RENDERING.toString(),
                PdfioTarget.THUMBNAIL.toString(),
                PdfioTarget.ANNOTATION.toString(),
                PdfioTarget.TEXT.toString()));

        this.targetsFile = new HashSet<String>(Arrays.asList(
                "coordinate",
                "plaintext"));
    }

    /**
     * Every step must finish before the command line is wrapped below, since the PdfioClContext is
     * created from it.
     */
    PdfioClContext build(SdPdfioClContext context) throws IOException {

        buildInputResource(context);
        buildOutput(context);
        buildRange(context);
        buildDemo(context);

        final PdfioClContext pdfioClContext = new PdfioClContext(context.commandLine);

        if (null != context.successListener) {
            pdfioClContext.success(new PdfioClExecutorListenable[] {context.successListener});
        }

        pdfioClContext.setMaxRetry(context.maxRetry);

        return pdfioClContext;
    }

    private void buildDemo(SdPdfioClContext context) {
        if (!isDisableDemo(context)) {
            // enable
            return;
        }

        context.commandLine.setDemo(false);
    }

    /**
     * Example: with demo on, a non-download apply task is in versionUpTasks, so demo is set false;
     * the same task as a download keeps its demo setting.
     */
    private boolean isDisableDemo(SdPdfioClContext context) {
        // 데모 설정에서 다운로드가 아닌 버전 업 작업이면 데모를 끈다.
        return (StreamdocsSettings.demo()
                && !context.isDownload()
                && versionUpTasks.contains(context.commandLine.getTask()));
    }

    private void buildRange(SdPdfioClContext context) {

        // A null range leaves any range already on the command line in place instead of clearing
        // it.
        if (null == context.getRange()) { return; }

        context.commandLine.setRange(context.getRange());
    }

    private void buildInputResource(SdPdfioClContext context) {
        // Nothing is written without contents, and an input resource already set on the command
        // line is kept.
        if (null == context.inputResourceContents) {
            return;
        } else if (null != context.commandLine.getInputResource()) {
            return;
        }

        File dir = context.workspace;

        // The base context's isTemporary returns false, so this temp subdirectory is used only by
        // contexts that override it.
        if (context.isTemporary()) {
            dir = new File(dir, "temp");
            dir.mkdirs();
        }

        final File inputResource
                = new File(
                        dir,
                        new StringBuilder(64)
                                .append("ir-")
                                .append(context.getTarget())
                                .append('-')
                                .append(context.getTask())
                                .toString());

        if (log.isDebugEnabled()) {
            log.debug("Creating inputResource[{}]. [{}] target[{}] task[{}] inputResourceContents[{}]",
                    new Object[] {
                            inputResource,
                            (null == context.getResource()
                                    ? context.commandLine.getInput()
                                    : context.getResource().getId()),
                            context.getTarget(),
                            context.getTask(),
                            context.inputResourceContents
                    });
        }

        // A write failure is rethrown unchecked as StreamDocsException, so build's IOException
        // clause does not carry it.
        try {
            FileUtils.saveAs(inputResource, context.inputResourceContents.toString());
        } catch (IOException e) {
            throw new StreamDocsException(e);
        }
        context.commandLine.setInputResource(inputResource);
    }

    private void buildOutput(SdPdfioClContext context) throws IOException {

        final PdfioCl commandLine = context.commandLine;

        final File existOutput = commandLine.getOutput();

        // An output chosen earlier, for example through the context's setOutput, takes precedence
        // over everything computed below.
        if (null != existOutput) {
            // 이미 설정된 output 을 덮어 쓸 수 없음.
            return;
        }

        // outputLocation() runs here even for validation tasks, so it fills the context's cached
        // output location as a side effect; only its name is used, joined to the workspace.
        final File newOutput = new File(context.workspace, context.outputLocation().getName());

        final String task = commandLine.getTask();

        if (PdfioTask.VALIDATION.matches(task)) {
            // validation 인 경우 output 을 설정하지 않는다.
            return;
        }

        final File dir = newOutput.getParentFile();

        final File rootOutput;

        // Example: an extract of a targetsBulk target with output type coordinate gets the single
        // file, while the same target with another output type gets the workspace directory.
        if (PdfioTask.EXTRACT.matches(task)) {
            if (null != context.bulk) {
                // 지정된 사용자 값이 있으면 그 값을 따른다.
                rootOutput = context.bulk ? dir : newOutput;
            } else {
                // target 의 기본값에 따른다.
                rootOutput = targetsBulk.contains(context.getTarget()) && !targetsFile.contains(commandLine.getOutputType())
                        ? dir : newOutput;
            }
        } else {
            rootOutput = newOutput;
        }

        dir.mkdirs();

        commandLine.setOutput(rootOutput);
    }

    File buildOutputFile(SdPdfioClContext context) {

        // apply, transform and merge write a new version next to the input, so the command line's
        // input must already be set; other tasks get a repository location for this context.
        if (tasksNewVersion.contains(context.getTask())) {
            final PdfioCl commandLine = context.commandLine;
            return StreamdocsUtils.newVersion(commandLine.getInput().getParent(), commandLine.getInput().getName());
        } else {
            return fileRepository.outputLocation(context);
        }
    }

    File createWorkspace(SdPdfioClContext context) {
        // A random UUID keeps each run in its own directory under the configured module workspace.
        context.workspace = new File(StreamdocsSettings.epModuleWorkspace(), UUID.randomUUID().toString());
        context.workspace.mkdirs();
        return context.workspace;
    }

    /**
     * Deletes the whole workspace, including the input resource and any outputs written there; a
     * context that never got a workspace is left alone.
     */
    void clearWorkspace(SdPdfioClContext context) {
        if (null == context.workspace) { return; }
        FileUtils.deleteDir(context.workspace);
    }
}
