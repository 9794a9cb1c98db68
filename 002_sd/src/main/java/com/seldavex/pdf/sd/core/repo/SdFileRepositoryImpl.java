/*
 * Resolves output files for contexts, running a missing file's producer on the injected executor
 * and letting concurrent callers of the same location share one Future. indexJob maps each output
 * location to its in-flight task; doAsync adds entries under the lock, and each task removes its
 * own entry when it ends. Because of that map, exists reports true both for files on disk and for
 * files still being created. Path naming lives in outputLocation, which SdLocationBuilder reaches
 * through build(), and find simply blocks on asyncFind with the global timeout.
 */
package com.seldavex.pdf.sd.core.repo;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.lang.SdFileContext;
import com.seldavex.pdf.sd.core.lang.SdFileLocation;
import com.seldavex.pdf.sd.core.lang.SdFilenameFixed;
import com.seldavex.pdf.sd.core.module.SdAlterTarget;
import com.seldavex.pdf.sd.core.util.SdConfigCaches;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.stereotype.Service;

/**
 *
 * Thread-Safe
 */
@Service
class SdFileRepositoryImpl implements SdFileRepository {
    protected final transient Logger log = LoggerFactory.getLogger(SdFileRepository.class);
    private final AsyncTaskExecutor sdResExec;
    /**
     * Guards the check-then-put in doAsync and the removal in removeJob, so two callers cannot
     * both submit a job for one location.
     */
    private final Lock lock;
    /**
     * In-flight creation tasks keyed by output location; a ConcurrentHashMap so doAsync can read
     * it without taking the lock.
     */
    private final Map<File, Future<File>> indexJob;
    private final FileMover mover;

    @Autowired
    SdFileRepositoryImpl(@Qualifier("sdResExec") final AsyncTaskExecutor sdResExec, final FileMover mover) {
        this.sdResExec = sdResExec;
        this.lock = new ReentrantLock();
        this.indexJob = new ConcurrentHashMap<>();
        this.mover = mover;
    }

    /**
     * Called from the task's finally block, so the entry goes away on success and on failure
     * alike, and a later lookup for a missing file submits a new job.
     */
    private void removeJob(File location) {
        lock.lock();
        try {
            indexJob.remove(location);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean exists(File src) {
        if (src.isFile()) {
            return true;
        }
        // The file is not on disk yet, but a pending job for it still counts as existing.
        lock.lock();
        try {
            return indexJob.containsKey(src);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public File find(final SdFileContext context) {
        // The timeout is read in seconds; TimeoutException, ExecutionException and
        // InterruptedException are checked and get wrapped below, while runtime exceptions pass
        // through unchanged.
        try {
            return asyncFind(context, false)
                    .get(SdConfigCaches.global().timeout(), TimeUnit.SECONDS);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new StreamDocsException(e);
        }
    }

    @Override
    public Future<File> asyncFind(final SdFileContext context, boolean showStacktrace) {
        log.debug("Finding task. [{}] [-]", context.outputLocation());
        Future<File> task = doAsync(context, showStacktrace);
        log.debug("Found   task. [{}] [{}]", context.outputLocation(), task);
        return task;
    }

    /**
     * Double-checked lookup: the first checks run without the lock for speed, then repeat under
     * the lock because another thread may have registered a job or finished the file in between.
     */
    private Future<File> doAsync(final SdFileContext context, final boolean showStacktrace) {
        final File location = context.outputLocation();
        Future<File> task;
        if (null != (task=indexJob.get(location))) {
            return task;
        }
        // An existing file needs no producer; the mover's async result stands in as the Future.
        if (location.isFile()) {
            return mover.asyncResult(location);
        }
        lock.lock();
        try {
            // Recheck under the lock; only this block may put into indexJob.
            if (null != (task=indexJob.get(location))) {
                return task;
            }
            if (location.isFile()) {
                return mover.asyncResult(location);
            }
            // The producer is taken from the context here, before submission, and captured by the
            // task.
            final Runnable runnable = context.toRunnable();
            // When the task runs on another thread, its removeJob must take this same lock, so its
            // removal cannot happen before this put completes.
            indexJob.put(location, task = sdResExec.submit(new Callable<File>() {
                @Override
                public File call() throws Exception {
                    final long startedAt = System.currentTimeMillis();
                    try {
                        log.debug("Creating file[{}].", location);
                        runnable.run();
                        log.info("CREATED  file[{}] ELASPED[{}s]", location, (System.currentTimeMillis() - startedAt)/1000.0d);
                        // Waits up to five minutes for the mover's result for this location, which
                        // becomes the task's value.
                        return mover.asyncResult(location).get(5, TimeUnit.MINUTES);
                    } catch (Exception e) {
                        // showStacktrace only controls logging; the exception is rethrown either
                        // way and reaches Future.get callers as an ExecutionException.
                        if (showStacktrace) {
                            log.warn("Failed to create file[{}]", location, e);
                        }
                        throw e;
                    } finally {
                        removeJob(location);
                    }
                }
            }));
            log.debug("Created task. [{}] [{}]", location, task);
            return task;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds root/[subPath/][temp/] followed by a name. Example: root /c, subPath a, target doc,
     * range 3, suffixes {x, ""}, extension png gives /c/a/doc.3.x.png; the empty suffix is
     * skipped.
     */
    @Override
    public File outputLocation(SdFileLocation context) {
        final StringBuilder name = new StringBuilder(128);
        name.append(context.getRoot())
            .append(File.separator);
        if (null != context.getSubPath()) {
            name.append(context.getSubPath())
                .append(File.separator);
        }
        if (context.isTemporary()) {
            name.append("temp")
                .append(File.separator);
        }
        String fixedFilename;
        // A non-empty fixed filename replaces every name part below, though root, subPath and temp
        // still prefix it.
        if (context instanceof SdFilenameFixed &&
            null != (fixedFilename=((SdFilenameFixed) context).getFixedFilename()) &&
            !fixedFilename.isEmpty())
        {
            name.append(fixedFilename);
        } else {
            String target = null;
            // A non-null alternate target takes precedence over getTarget.
            if (context instanceof SdAlterTarget) {
                target = ((SdAlterTarget) context).getAlterTarget();
            }
            if (null == target) {
                target = context.getTarget();
            }
            if (null != target) {
                name.append(target)
                    .append('.');
            }
            if (null != context.getRange()) {
                name.append(context.getRange())
                    .append('.');
            }
            if (null != context.getSuffix()) {
                for (String suffix : context.getSuffix()) {
                    if (null != suffix &&
                        !suffix.isEmpty())
                    {
                        name.append(suffix)
                            .append('.');
                    }
                }
            }
            String extension = context.getExtension();
            if (null != extension &&
                extension.length() > 0)
            {
                name.append(extension);
            }
            // Each part appends a trailing dot, so with a null or empty extension the last dot is
            // dropped: doc.3.x. becomes doc.3.x.
            if (name.charAt(name.length()-1) == '.') {
                name.deleteCharAt(name.length()-1);
            }
        }
        File file = new File(name.toString());
        // A relative root is resolved against the current working directory.
        return file.isAbsolute() ? file : file.getAbsoluteFile();
    }

    @Override
    public File cacheDir(PdfResource resource) {
        // cacheDir(false) is the resource's own directory; it is made absolute like outputLocation
        // results.
        if (null != resource) {
            File cacheLocation = resource.cacheDir(false);
            if (!cacheLocation.isAbsolute()) {
                cacheLocation = cacheLocation.getAbsoluteFile();
            }
            return cacheLocation;
        }
        // Without a resource each call returns a different random directory under the cache root's
        // temp folder, so repeated calls never share a location.
        return new File(SdConfigCaches.global().cacheRootDir(), "temp/"+ UUID.randomUUID());
    }

    @Override
    public SdLocationBuilder locationBuilder(PdfResource resource, final String target) {
        return new SdLocationBuilder(cacheDir(resource), target);
    }

    /**
     * Inner, not static, so build() uses the enclosing repository's outputLocation; root and
     * target are fixed at creation and the rest are set by chained setters.
     */
    public class SdLocationBuilder implements SdFileLocation {
        private final File root;
        private String subPath;
        private boolean temporary;
        private final String target;
        private Object range;
        private String[] suffix;
        private String extension;

        SdLocationBuilder(final File root, final String target) {
            this.root = root;
            this.target = target;
        }

        @Override
        public File getRoot() {
            return root;
        }

        @Override
        public String getSubPath() {
            return subPath;
        }

        @Override
        public boolean isTemporary() {
            return temporary;
        }

        @Override
        public String getTarget() {
            return target;
        }

        @Override
        public Object getRange() {
            return range;
        }

        @Override
        public String[] getSuffix() {
            return suffix;
        }

        @Override
        public String getExtension() {
            return extension;
        }

        public SdLocationBuilder setSubPath(String subPath) {
            this.subPath = subPath;
            return this;
        }

        public SdLocationBuilder setTemporary(boolean temporary) {
            this.temporary = temporary;
            return this;
        }

        public SdLocationBuilder setRange(Object range) {
            this.range = range;
            return this;
        }

        public SdLocationBuilder setExtension(String extension) {
            this.extension = extension;
            return this;
        }

        /**
         * The varargs array is stored as given; null or empty entries stay in it and are skipped
         * only when the name is built.
         */
        public SdLocationBuilder setSuffix(String... suffix) {
            this.suffix = suffix;
            return this;
        }

        public File build() {
            return outputLocation(this);
        }
    }
}
