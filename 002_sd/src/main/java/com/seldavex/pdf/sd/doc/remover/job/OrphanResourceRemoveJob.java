/*
 * Deletes the file and cache directory of each recorded orphan resource, and drops the orphan's
 * database row only once both are gone. Progress counts are updated after each orphan.
 */
package com.seldavex.pdf.sd.doc.remover.job;

import com.seldavex.common.lang.Beans;
import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.doc.OrphanResource;
import com.seldavex.pdf.sd.doc.remover.RemoveInfo;

import java.io.File;
import java.util.List;

public class OrphanResourceRemoveJob extends AbstractRemoveJob {

    public OrphanResourceRemoveJob(RemoveInfo info) {
        super(info);
    }

    @Override
    public void execute() {
        CommonDao<OrphanResource> resourceDao = Beans.bean(CommonDao.class);
        List<OrphanResource> orphanResources = resourceDao.fetchAll(OrphanResource.class);
        getInfo().setCalculateProgress(true);
        getInfo().setExpectedCount(orphanResources.size());

        int deletedCount = 0;
        // The orphan list is loaded once before this loop, so orphans recorded while the job runs
        // are left for a later run.
        for (OrphanResource orphan : orphanResources) {
            File resource = orphan.getResourceFile();
            File cacheDir = orphan.getCacheDir();

            if (resource.exists()) FileUtils.deleteFile(resource);
            if (cacheDir.exists()) FileUtils.deleteDir(cacheDir);

            // If either path still exists, the row is kept and a warning is logged, so a later run
            // can try again.
            if (!resource.exists() && !cacheDir.exists()) {
                resourceDao.delete(orphan);
            } else {
                getLogger().warn("Ignored to delete orphan resource. [{}].exists[{}] [{}].exists[{}]",
                        resource, resource.exists(), cacheDir, cacheDir.exists());
            }

            // The count goes up for every orphan, including the ones skipped with a warning, so
            // deletedCount equals the number of orphans processed.
            deletedCount++;
            getInfo().setDeletedCount(deletedCount);

            getLogger().debug("Deleted orphan resource : {}", orphan);
        }

        getLogger().info("orphan resources: [{}].", deletedCount);
    }

}
