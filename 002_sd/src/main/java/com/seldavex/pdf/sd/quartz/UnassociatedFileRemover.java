/*
 * Quartz job that, on each run, gets the RemoveService bean, has it build a removal job of type
 * UNASSOCIATED with requester SCHEDULED, and passes that job to the service's enqueue call rather
 * than running it here.
 */
package com.seldavex.pdf.sd.quartz;

import com.seldavex.common.lang.Beans;
import com.seldavex.pdf.sd.doc.remover.RemoveRequester;
import com.seldavex.pdf.sd.doc.remover.RemoveService;
import com.seldavex.pdf.sd.doc.remover.RemoveType;
import com.seldavex.pdf.sd.doc.remover.job.AbstractRemoveJob;

import org.quartz.JobExecutionContext;

public class UnassociatedFileRemover extends AncientQuartzJob {

	@Override
	public void exec(JobExecutionContext context) {
		RemoveService service = Beans.bean(RemoveService.class);
		AbstractRemoveJob job = service.generateRemoveJob(RemoveType.UNASSOCIATED, RemoveRequester.SCHEDULED);
		service.enqueue(job);
	}

}
