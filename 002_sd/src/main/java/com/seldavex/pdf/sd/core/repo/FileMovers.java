/*
 * Supplies the FileMover bean as an SdFileMover. When the logger has debug enabled at the moment
 * the bean is built, the mover is wrapped in a timing decorator. The decorator times each move
 * with the wall clock and logs a warning past 100 ms, while asyncResult passes straight through to
 * the wrapped mover.
 */
package com.seldavex.pdf.sd.core.repo;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FileMovers {
    protected final transient Logger log = LoggerFactory.getLogger(SdFileRepository.class);
    
    @Bean
    FileMover sdFileMover() {
        FileMover mover = new SdFileMover();
        return log.isDebugEnabled() ? debugMover(mover) : mover;
    }


    private FileMover debugMover(FileMover mover) {
        return new FileMover() {
            @Override
            public void move(File from, File to) throws IOException {
                long elapsed = System.currentTimeMillis();
                mover.move(from, to);
                elapsed = System.currentTimeMillis() - elapsed;

                // Only reached when the delegate returns normally; a move that throws propagates
                // without any timing warning.
                if (elapsed > 100L) {
                    log.warn("Too long moved[{}ms] from [{}] to [{}]", elapsed, from, to);
                }
            }
            
            @Override
            public Future<File> asyncResult(File locationFile) {
                return mover.asyncResult(locationFile);
            }
        };
    }

}
