/*
 * Resolves per-document working directories for PKI inject, PKI verify and TSA inject, each named
 * after the document's file name without extension and created on first request, and builds the
 * file name for the next signed version.
 */
package com.seldavex.pdf.sd.sign;

import com.seldavex.common.util.FileNameUtils;
import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;

public class SignPathUtil {

    /**
     * report.pdf gives the directory name report, so documents whose names differ only by
     * extension share one directory.
     */
    public static String getPKIInjectDirPath(final PdfResource pdf) {

        final String dirName = FileNameUtils.removeExtension(pdf.getFileName());
        final String signPath = StreamdocsUtils.pkiInjectDirPath(dirName);
        if (FileUtils.notExistsDir(signPath)) FileUtils.createDir(signPath);

        return signPath;
    }

    public static String getPKIVerifyDirPath(final PdfResource pdf) {

        final String dirName = FileNameUtils.removeExtension(pdf.getFileName());
        final String verifyPath = StreamdocsUtils.pkiVerifyDirPath(dirName);
        if (FileUtils.notExistsDir(verifyPath)) FileUtils.createDir(verifyPath);

        return verifyPath;
    }

    public static String getTSAInjectDirPath(final PdfResource pdf) {

        final String dirName = FileNameUtils.removeExtension(pdf.getFileName());
        final String signPath = StreamdocsUtils.tsaInjectDirPath(dirName);
        if (FileUtils.notExistsDir(signPath)) FileUtils.createDir(signPath);

        return signPath;
    }

    /**
     * Uses the version after the current one, e.g. id abc at version 2 gives abc_3.pdf.
     */
    public static String getSignedFileName(final PdfResource pdf) {
        return pdf.getId() + "_" + (pdf.getVersion() + 1) + ".pdf";
    }
}
