/*
 * Reads the value under a fixed configuration key through the ConfigCache base, converts that
 * string to a File, and hands the cached File out through provide as a LocationProvideable.
 */
package com.seldavex.pdf.sd.core.module;

import com.seldavex.common.lang.Convertable;
import com.seldavex.pdf.sd.core.util.ConfigCache;
import com.seldavex.process.module.LocationProvideable;

import java.io.File;

class SdConfigBackupLocation extends ConfigCache<File> implements LocationProvideable {

    public SdConfigBackupLocation() {
        super("com.seldavex.pdf.pdfio.error.backup", new Convertable<String, File>() {

            @Override
            public File convert(String from) {
                return new File(from);
            }
        });
    }

    @Override
    public File provide() {
        return get();
    }
}
