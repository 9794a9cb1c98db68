/*
 * Clears the three signing cache directories. The PKI inject cache is skipped while the PKI
 * locking directory contains any entry, which marks a signing in progress. The verify and TSA
 * caches are cleared in every case.
 */
package com.seldavex.pdf.sd.doc.remover.job;

import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.doc.remover.RemoveInfo;

import java.io.File;

import static com.seldavex.pdf.sd.core.util.StreamdocsUtils.pkiInjectDirPath;
import static com.seldavex.pdf.sd.core.util.StreamdocsUtils.pkiLockingDirPath;
import static com.seldavex.pdf.sd.core.util.StreamdocsUtils.pkiVerifyDirPath;
import static com.seldavex.pdf.sd.core.util.StreamdocsUtils.tsaInjectDirPath;

public class SignCacheRemoveJob extends AbstractRemoveJob {

    public SignCacheRemoveJob(RemoveInfo info) {
        super(info);
    }

    @Override
    public void execute() {
        removePkiInjectCache();
        remove(pkiVerifyDirPath());
        remove(tsaInjectDirPath());
    }

    private void removePkiInjectCache() {
        String pkiLockingDirPath = pkiLockingDirPath();
        // The skip needs both conditions: the locking path must be a directory and the listing
        // must hold at least one entry. An empty or missing locking directory lets the inject
        // cache be cleared.
        if (new File(pkiLockingDirPath).isDirectory() && FileUtils.listFiles(pkiLockingDirPath, false).length > 0) {
            getLogger().info("Skip remove pki inject cache. exists PKI signing in progress.");
            return;
        }

        remove(pkiInjectDirPath());
    }

    /**
     * Clears the directory's contents but keeps the directory. It is used for all three cache
     * paths.
     */
    private void remove(String dirPath) {
        File signCachePath = new File(dirPath);
        FileUtils.deleteChildren(signCachePath);
        getLogger().debug("Removed sign-caches. {}", signCachePath);
    }

}
