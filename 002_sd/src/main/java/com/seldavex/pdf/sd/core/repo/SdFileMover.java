package com.seldavex.pdf.sd.core.repo;

import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdFileMover implements FileMover {
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public void move(File from, File to) throws IOException {
        final File parentDir = to.getParentFile();
        if (!parentDir.isDirectory()) {
            parentDir.mkdirs();
        }

        // renameTo can fail, for example across file systems; then the file is copied under a lock
        // file beside the destination and the source is deleted. A lock held by another mover
        // fails the move and is left to its holder.
        if (!rename(from, to)) {
            SdFileLock sdFileLock = new SdFileLock(to);
            if (!sdFileLock.lock()) {
                throw new IOException(String.format("File [%s] is locked by another mover", to));
            }
            try {
                FileUtils.copyFile(from, to);
                if (!from.delete()) {
                    log.debug("Failed to delete file [{}]", from.getCanonicalPath());
                }
            } finally {
                sdFileLock.unlock();
            }
        }
    }

    private boolean rename(File from, File to) {
        return from.renameTo(to) ||
               waitAndRename(from, to);
    }

    private boolean waitAndRename(File from, File to) {
        int count = 0;
        // Waits only while the source is absent, polling every 200 ms up to 300 times, about 60 s
        // in all.
        while (!from.isFile() &&
                count++ < 300 /* 60s */)
        {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignore) {
            }
        }
        log.debug("wait result File [{}], Elapsed [{}ms]", from, 200 * count);
        if (!from.isFile()) {
            throw new StreamDocsException(SdErrors.IO_RESOURCE_COPY_MOVE)
                    .message("Too slow file system File [%s]", from);
        }
        // A false result here sends move to the copy path.
        return from.renameTo(to);
    }

    @Override
    public Future<File> asyncResult(File to) {
        return new SdFileAsyncResult(to);
    }
}
