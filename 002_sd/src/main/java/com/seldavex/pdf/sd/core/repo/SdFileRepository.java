/*
 * Declares the file-lookup contract: blocking and asynchronous lookup of a context's file, output
 * path building from a location, builders rooted at a resource's cache directory, and an existence
 * check.
 */
package com.seldavex.pdf.sd.core.repo;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.lang.SdFileContext;
import com.seldavex.pdf.sd.core.lang.SdFileLocation;

import java.io.File;
import java.util.concurrent.Future;

/**
 * General Repository Manage Files
 *
 */
public interface SdFileRepository {
    File find(SdFileContext context);
    Future<File> asyncFind(SdFileContext context, boolean showStacktrace);
    File outputLocation(SdFileLocation context);
    SdFileRepositoryImpl.SdLocationBuilder locationBuilder(PdfResource resource, String target);
    File cacheDir(PdfResource resource);
    boolean exists(File dst);
}
