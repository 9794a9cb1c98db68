/*
 * Provides the shared lifecycle for every removal job. The constructor registers the job's
 * RemoveInfo with the dispatcher, so constructing a second job of a busy type throws. call() sets
 * the status to PROGRESSING, runs the subclass's execute(), records SUCCESS or FAILURE, and then
 * always removes the type from the dispatcher.
 */
package com.seldavex.pdf.sd.doc.remover.job;

import com.seldavex.pdf.sd.doc.remover.RemoveEventDispatcher;
import com.seldavex.pdf.sd.doc.remover.RemoveInfo;
import com.seldavex.pdf.sd.doc.remover.RemoveService;

import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.seldavex.pdf.sd.doc.remover.RemoveEventType.DELETE;
import static com.seldavex.pdf.sd.doc.remover.RemoveEventType.REGISTER;
import static com.seldavex.pdf.sd.doc.remover.RemoveStatus.FAILURE;
import static com.seldavex.pdf.sd.doc.remover.RemoveStatus.PROGRESSING;
import static com.seldavex.pdf.sd.doc.remover.RemoveStatus.SUCCESS;
import static java.lang.Thread.sleep;

public abstract class AbstractRemoveJob implements Callable<RemoveInfo> {

    /**
     * The logger is named after RemoveService, so output from every job subclass appears under
     * that logger.
     */
    private final Logger logger = LoggerFactory.getLogger(RemoveService.class);

    protected Logger getLogger() {
        return logger;
    }

    protected Map<String, Object> args;
    protected RemoveInfo info;

    /**
     * The type stays registered from here until call() reaches its finally block.
     */
    public AbstractRemoveJob(RemoveInfo info) {
        init(info);
    }

    private void init(RemoveInfo info) {
        this.info = info;
        RemoveEventDispatcher.getInstance().addEventListener(REGISTER, info);
    }

    /**
     * Returns this job so that RemoveService can attach args in the same expression that builds
     * it.
     */
    public AbstractRemoveJob args(Map<String, Object> args) {
        setArgs(args);
        return this;
    }

    public void setArgs(Map<String, Object> args) {
        this.args = args;
    }

    @Override
    public RemoveInfo call() throws InterruptedException {
        try {
            getLogger().info("Resource remove job execute: [{}]", info.getType());
            sleep(1000);
            info.setRemoveStatus(PROGRESSING);
            sleep(1000);
            execute();
            info.setRemoveStatus(SUCCESS);
        } catch (Exception e) {
            getLogger().warn("Failed remove job : [{}]", info.getType(), e);
            info.setRemoveStatus(FAILURE);
        } finally {
            try {
                sleep(1000);
            } finally {
                // Running this in finally frees the type for a new job whatever the outcome, even
                // when the sleep is interrupted.
                RemoveEventDispatcher.getInstance().addEventListener(DELETE, info);
            }
        }
        return info;
    }

    /**
     * Any exception thrown here marks the job FAILURE instead of propagating out of call().
     */
    protected abstract void execute();

    public RemoveInfo getInfo() {
        return info;
    }
}
