package com.seldavex.pdf.sd.core.repo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository 의 File 에 대한 Lock 조건을 관리하기 위해서 사용합니다.
 *
 */
public class SdFileLock {
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * A lock file whose last-modified time is more than this many minutes old is treated as left
     * behind by an abnormal exit.
     */
    private static final int LOCK_TIMEOUT_MINUTE = 5;

    private final File lock;

    private FileChannel fileChannel;
    private FileLock fileLock;

    public SdFileLock(File location) {
        // The lock is a sibling file named after the guarded path plus ".lock", e.g. /data/a.pdf
        // gives /data/a.pdf.lock.
        this.lock = new File(String.format("%s.lock", location.getAbsolutePath()));
    }

    /**
     * Lock 을 시도합니다.
     */
    public boolean lock() {
        // A stale lock file is deleted first so that a crashed holder cannot block the path
        // forever.
        if (lock.isFile() && isAbnormal()) {
            // 비 정상 종료 Lock File
            unlock();
        }
        // Any lock file still present here counts as held, so this fails at once without waiting.
        if(lock.isFile()) {
            return false;
        }
        return tryFileLock();
    }

    /**
     * 종료시 File Channel 을 close 되기 때문에 종료시 .lock 이 없어진다.
     * 따라서 비정상된 File 을 구분 할 수 없으니, File 이 길게 생성된 것은 모두 비 정상 File 로 본다.
     */
    private boolean tryFileLock() {
        try {
            final RandomAccessFile raf = new RandomAccessFile(lock, "rw");
            this.fileChannel = raf.getChannel();
            // tryLock returns null instead of blocking when another process already holds the OS
            // lock on this file.
            this.fileLock = this.fileChannel.tryLock();

            if (fileLock == null) {
                log.info("Failed acquire SdFileLock, File [{}]", lock);
                return false;
            }
            log.info("SdFileLock is acquired, File [{}] createdAt[{}]"
                    , lock
                    , new Date(lock.lastModified())
            );
            return true;
        } catch (Exception e) {
            closeResources();
            log.error(String.format("Failed acquire SdFileLock, Occurred Exception, File [%s]", lock), e);
            return false;
        }
    }

    /**
     * File Channel 을 종료 합니다.
     */
    public void unlock() {
        closeResources();
        if (!lock.delete()) {
            log.warn("Failed to delete SdFileLock, File [{}]", lock);
        }
    }

    boolean isLocked() {
        return lock.isFile() && !isAbnormal();
    }

    private boolean isAbnormal() {
        // Example: a file last written at time t is stale once the current time passes t + 300000
        // ms.
        long deadline = lock.lastModified() + TimeUnit.MINUTES.toMillis(LOCK_TIMEOUT_MINUTE);
        return System.currentTimeMillis() > deadline;
    }

    private void closeResources() {
        try {
            if (this.fileLock != null) {
                this.fileLock.release();
            }
        } catch (IOException e) {
            log.error("Failed to release FileLock", e);
        }
        try {
            if (this.fileChannel != null) {
                this.fileChannel.close();
            }
        } catch (IOException e) {
            log.error("Failed to close FileChannel", e);
        }
    }
}
