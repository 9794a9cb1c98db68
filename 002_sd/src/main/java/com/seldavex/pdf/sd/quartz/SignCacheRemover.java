/*
 * Quartz job that builds a SIGN_CACHE remove job through RemoveService as a scheduled request,
 * without the Quartz context. It then passes that job to RemoveService.enqueue and does not clear
 * the sign cache itself.
 */
package com.seldavex.pdf.sd.quartz;

import com.seldavex.common.lang.Beans;
import com.seldavex.pdf.sd.doc.remover.RemoveRequester;
import com.seldavex.pdf.sd.doc.remover.RemoveService;
import com.seldavex.pdf.sd.doc.remover.RemoveType;
import com.seldavex.pdf.sd.doc.remover.job.AbstractRemoveJob;

import org.quartz.JobExecutionContext;

/**
 * 한시적인 전자서명 캐시를 정리하는 스케줄러
 */
public class SignCacheRemover extends AncientQuartzJob {

    @Override
    public void exec(JobExecutionContext context) {
        RemoveService rs = Beans.bean(RemoveService.class);
        AbstractRemoveJob removeJob = rs.generateRemoveJob(RemoveType.SIGN_CACHE, RemoveRequester.SCHEDULED);
        rs.enqueue(removeJob);
    }
}
