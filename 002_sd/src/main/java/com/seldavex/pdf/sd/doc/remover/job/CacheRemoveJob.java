/*
 * Empties the PDF cache root directory while keeping the directory itself.
 */
package com.seldavex.pdf.sd.doc.remover.job;

import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.doc.remover.RemoveInfo;

import java.io.File;

public class CacheRemoveJob extends AbstractRemoveJob {
    public CacheRemoveJob(RemoveInfo info) {
        super(info);
    }

    @Override
    public void execute() {
        File cacheRootDir = new File(StreamdocsSettings.pdfCacheRootDir());
        // Checking first skips the deletion when the directory has not been created yet.
        if (cacheRootDir.exists()) FileUtils.deleteChildren(cacheRootDir);
    }
}
