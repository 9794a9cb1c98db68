/*
 * Quartz job that builds a DELETED_PDF remove job through RemoveService, marked as a scheduled
 * request and carrying the Quartz context. It then passes that job to RemoveService.enqueue and
 * does not delete anything itself.
 */
package com.seldavex.pdf.sd.quartz;

import com.seldavex.common.lang.Beans;
import com.seldavex.pdf.sd.doc.remover.RemoveRequester;
import com.seldavex.pdf.sd.doc.remover.RemoveService;
import com.seldavex.pdf.sd.doc.remover.RemoveType;
import com.seldavex.pdf.sd.doc.remover.job.AbstractRemoveJob;

import org.quartz.JobExecutionContext;

/**
 * 삭제 요청된 pdf 리소스를 스토리지에서 영구 삭제하는 스케줄러
 */
public class DeletedResourceCleaner extends AncientQuartzJob {

    @Override
    public void exec(JobExecutionContext context) {
        RemoveService rs = Beans.bean(RemoveService.class);
        AbstractRemoveJob removeJob = rs.generateRemoveJob(RemoveType.DELETED_PDF, RemoveRequester.SCHEDULED, context);
        rs.enqueue(removeJob);
    }
}
