/*
 * Quartz job that builds an ORPHAN remove job through RemoveService as a scheduled request and
 * enqueues it; unlike the PDF removers, it passes no Quartz context.
 */
package com.seldavex.pdf.sd.quartz;

import com.seldavex.common.lang.Beans;
import com.seldavex.pdf.sd.doc.remover.RemoveRequester;
import com.seldavex.pdf.sd.doc.remover.RemoveService;
import com.seldavex.pdf.sd.doc.remover.RemoveType;
import com.seldavex.pdf.sd.doc.remover.job.AbstractRemoveJob;

import org.quartz.JobExecutionContext;

public class OrphanResourceRemover extends AncientQuartzJob {

    @Override
    public void exec(JobExecutionContext context) {
        RemoveService rs = Beans.bean(RemoveService.class);
        AbstractRemoveJob removeJob = rs.generateRemoveJob(RemoveType.ORPHAN, RemoveRequester.SCHEDULED);
        rs.enqueue(removeJob);
    }
}
