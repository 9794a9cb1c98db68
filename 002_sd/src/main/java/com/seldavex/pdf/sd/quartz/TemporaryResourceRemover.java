/*
 * Quartz job that builds a TEMPORARY remove job through RemoveService as a scheduled request,
 * without the Quartz context. It then passes that job to RemoveService.enqueue and does not remove
 * the resources itself.
 */
package com.seldavex.pdf.sd.quartz;

import com.seldavex.common.lang.Beans;
import com.seldavex.pdf.sd.doc.remover.RemoveRequester;
import com.seldavex.pdf.sd.doc.remover.RemoveService;
import com.seldavex.pdf.sd.doc.remover.RemoveType;
import com.seldavex.pdf.sd.doc.remover.job.AbstractRemoveJob;

import org.quartz.JobExecutionContext;

/**
 *  한시적 리소스들을 정리하기 위한 스케줄러
 */
public class TemporaryResourceRemover extends AncientQuartzJob {

    @Override
    public void exec(JobExecutionContext context) {
        RemoveService rs = Beans.bean(RemoveService.class);
        AbstractRemoveJob removeJob = rs.generateRemoveJob(RemoveType.TEMPORARY, RemoveRequester.SCHEDULED);
        rs.enqueue(removeJob);
    }
}
