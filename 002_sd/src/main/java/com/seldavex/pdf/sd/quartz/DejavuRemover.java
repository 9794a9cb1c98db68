/*
 * Quartz job that gets DejavuService from the bean registry, asks it to delete expired Dejavu
 * data, and logs how many entries it removed.
 */
package com.seldavex.pdf.sd.quartz;

import com.seldavex.common.lang.Beans;
import com.seldavex.pdf.sd.acl.DejavuService;

import org.quartz.JobExecutionContext;

/**
 * 만료된 Dejavu 데이터를 삭제하는 스케줄러.
 */
public class DejavuRemover extends AncientQuartzJob {

    @Override
    public void exec(JobExecutionContext context) {
        DejavuService dejavuService = Beans.bean(DejavuService.class);
        int count = dejavuService.deleteExpired();
        logger.info("Deleted Dejavu Count : {}", count);
    }
}
