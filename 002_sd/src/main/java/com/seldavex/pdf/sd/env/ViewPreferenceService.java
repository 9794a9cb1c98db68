/*
 * Keeps view preferences as raw JSON text in view-preference.json under the resource root
 * directory. At startup, if that file is missing, it is created from legacy database rows through
 * LegacyFetcher. After that, fetch, save and delete work only on the file.
 */
package com.seldavex.pdf.sd.env;

import com.seldavex.common.env.Config;
import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.core.util.SdJsons;

import java.io.File;
import java.io.IOException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ViewPreferenceService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private LegacyFetcher legacyFetcher;

    final static String DEFAULT_VIEW_PREFERENCE_VALUE = "[]";
    private File viewPreference;

    @PostConstruct
    void init() throws IOException {
        viewPreference = new File(Config.getProperty("com.seldavex.pdf.resource.root.dir"), "view-preference.json");
        if (!viewPreference.isFile()) {
            logger.info("Try to migrate sd_view_preference");
            // Even an empty migration writes [] to the file, so migration runs only while the file
            // is missing.
            tryMigrate();
        }

    }

    /**
     * Migrate sd_view_preference from a DB into the {@code view-preference.json} file.
     *
     * @throws IOException if the file could not be written
     */
    public void tryMigrate() throws IOException {
        FileUtils.saveAs(viewPreference, SdJsons.toIsoJson(legacyFetcher.viewPreferences()));
    }

    /**
     *
     * @return never null
     */
    public String fetch() {
        // Falls back to [] when the file is absent, so the result is never null.
        return viewPreference.isFile() ? FileUtils.readFileToString(viewPreference) : DEFAULT_VIEW_PREFERENCE_VALUE;
    }

    public String save(String value) throws IOException {
        return write(value);
    }

    public void delete() throws IOException {
        // Deleting writes [] instead of removing the file, which keeps init from migrating again.
        write(DEFAULT_VIEW_PREFERENCE_VALUE);
    }

    private String write(String value) throws IOException {
        FileUtils.saveAs(viewPreference, value, true);

        return value;
    }

}
