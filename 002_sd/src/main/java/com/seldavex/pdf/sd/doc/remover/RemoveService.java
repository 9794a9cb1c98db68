/*
 * Builds removal jobs from a removal type and runs them on one background thread. The
 * generateRemoveJob overloads create a RemoveInfo, choose the job class that matches the type, and
 * optionally attach arguments, taken either from a map or from a Quartz job's data map. Creating a
 * job registers its type with RemoveEventDispatcher, so a second job of the same type cannot be
 * built until the first job's call ends. enqueue submits a job and returns a Future that yields
 * its final info.
 */
package com.seldavex.pdf.sd.doc.remover;

import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsCore;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.doc.remover.job.AbstractRemoveJob;
import com.seldavex.pdf.sd.doc.remover.job.CacheRemoveJob;
import com.seldavex.pdf.sd.doc.remover.job.DeletedResourceCleanJob;
import com.seldavex.pdf.sd.doc.remover.job.ExpiredResourceRemoveJob;
import com.seldavex.pdf.sd.doc.remover.job.OrphanResourceRemoveJob;
import com.seldavex.pdf.sd.doc.remover.job.SignCacheRemoveJob;
import com.seldavex.pdf.sd.doc.remover.job.TemporaryResourceRemoveJob;
import com.seldavex.pdf.sd.doc.remover.job.UnassociatedFileRemoveJob;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.stereotype.Service;

import static com.seldavex.pdf.sd.doc.remover.RemoveType.CACHE;
import static com.seldavex.pdf.sd.doc.remover.RemoveType.DELETED_PDF;
import static com.seldavex.pdf.sd.doc.remover.RemoveType.EXPIRED_PDF;
import static com.seldavex.pdf.sd.doc.remover.RemoveType.ORPHAN;
import static com.seldavex.pdf.sd.doc.remover.RemoveType.SIGN_CACHE;
import static com.seldavex.pdf.sd.doc.remover.RemoveType.TEMPORARY;
import static com.seldavex.pdf.sd.doc.remover.RemoveType.UNASSOCIATED;

@Service
public class RemoveService {

    private ExecutorService executorService;

    @PostConstruct
    public void init() {
        // A single-thread executor runs the jobs one at a time in the order they were submitted,
        // so two removals never run at once even when their types differ.
        executorService = Executors.newSingleThreadExecutor(new CustomizableThreadFactory(RemoveService.class.getSimpleName()));
    }

    @PreDestroy
    public void destroy() {
        // Logged through the StreamDocsCore logger rather than this class's own logger.
        LoggerFactory.getLogger(StreamDocsCore.class).debug("Shutdowning {}.executor[{}].", RemoveService.class.getSimpleName(), executorService);
        // shutdown lets jobs that are already queued finish but accepts no new ones.
        executorService.shutdown();
    }

    /**
     * Throws the dispatcher's exception if a job of this type is already waiting or running.
     */
    public AbstractRemoveJob generateRemoveJob(RemoveType type, RemoveRequester requester) {
        return create(new RemoveInfo(type, requester));
    }

    public AbstractRemoveJob generateRemoveJob(RemoveType type, RemoveRequester requester, Map<String, Object> args) {
        return generateRemoveJob(type, requester).args(args);
    }

    /**
     * Only the first context is read, and the backing map of its job data map becomes the job's
     * args.
     */
    public AbstractRemoveJob generateRemoveJob(RemoveType type, RemoveRequester requester, JobExecutionContext ...context) {
        JobDetail jobDetail = context[0].getJobDetail();
        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        Map<String, Object> args = jobDataMap.getWrappedMap();
        return generateRemoveJob(type, requester, args);
    }

    /**
     * The RemoveInfo is only registered inside a job's constructor, so a type without a branch
     * here throws before anything is registered.
     */
    private AbstractRemoveJob create(RemoveInfo info) {
        RemoveType type = info.getType();
        if (type == EXPIRED_PDF) {
            return new ExpiredResourceRemoveJob(info);
        } else if (type == TEMPORARY) {
            return new TemporaryResourceRemoveJob(info);
        } else if (type == ORPHAN) {
            return new OrphanResourceRemoveJob(info);
        } else if (type == CACHE) {
            return new CacheRemoveJob(info);
        } else if (type == SIGN_CACHE) {
            return new SignCacheRemoveJob(info);
        } else if (type == UNASSOCIATED) {
            return new UnassociatedFileRemoveJob(info);
        } else if (type == DELETED_PDF) {
            return new DeletedResourceCleanJob(info);
        }

        // UNIVERSAL is one of the types that reach this line.
        throw new StreamDocsException(SdErrors.BUSINESS_FEATURE_UNSUPPORTED).message("해당 Type[%s]은 지원하지 않습니다.", type);
    }

    /**
     * The returned Future completes with the same info object after call() has removed the type
     * from the dispatcher.
     */
    public Future<RemoveInfo> enqueue(AbstractRemoveJob job) {
        return executorService.submit(job);
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }
}
