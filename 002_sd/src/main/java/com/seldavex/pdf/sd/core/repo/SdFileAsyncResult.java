package com.seldavex.pdf.sd.core.repo;

import java.io.File;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.springframework.scheduling.annotation.AsyncResult;

public class SdFileAsyncResult extends AsyncResult<File> {
    private final SdFileLock lock;

    public SdFileAsyncResult(File value) {

        super(value);

        lock = new SdFileLock(value);
    }

    @Override
    @SneakyThrows
    public boolean isDone() {
        return !lock.isLocked() && super.get().isFile();
    }

    @Override
    public File get() {
        return get(5, TimeUnit.MINUTES);
    }

    /**
     * It doesn't guarantee, but decreases the possibility of error caused by being access to another unfinished locked file..
     */
    @Override
    @SneakyThrows
    public File get(long timeout, TimeUnit unit) {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (deadline - System.nanoTime() > 0 && lock.isLocked()) {
            // An interrupt ends the wait and reaches the caller.
            Thread.sleep(200);
        }
        return super.get();
    }
}
