/*
 * Loads config entries from the JSON resources listed in the streamdocsConfigList bean, normalizes
 * them, overlays bootstrap property values and writes each entry to the config table, then reloads
 * the table into the in-memory properties and logs them. init fixes the order: saveEnvironment
 * runs load, then fix, then the per-entry database write; EnvironmentUpdater.update reads the rows
 * back by category only afterwards, so it sees the values just written; dump runs last, so the log
 * shows the merged cache. Data passes between steps through the StreamdocsConfig list, the
 * database and the shared Config properties.
 */
package com.seldavex.pdf.sd.env;

import com.seldavex.common.env.Config;
import com.seldavex.common.lang.Beans;
import com.seldavex.common.lang.Handleable;
import com.seldavex.common.lang.Initializable;
import com.seldavex.common.spring.ApplicationContextProvider;
import com.seldavex.common.spring.SpringEnvironment;
import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.common.util.Closer;
import com.seldavex.common.util.IdHandler;
import com.seldavex.common.util.ReflectionUtils;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsCore;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;

/**
 * <p>Save or update streamdocs configs read from the configured json files to the database.
 * After it's completed writing in database, all configs will be {@linkplain Config#getAllProperties() cached} at memory.
 *
 */
public class EnvironmentInitializer implements Initializable {

    /**
     * Save streamdocs configs to databases, then update the cached properties and dump them to the log.
     */
    @Override
    public void init() {
        saveEnvironment();

        Beans.bean(EnvironmentUpdater.class).update();

        dump();
    }

    /**
     * Writes every cached property as one multi-line info message and returns early when info
     * logging is off, so nothing is built.
     */
    private void dump() {
        Logger logger = LoggerFactory.getLogger(StreamDocsCore.class);
        if (!logger.isInfoEnabled()) return;
        StringBuilder builder = new StringBuilder("= StreamDocs Server Configs ==================================================\n");
        Formatter formatter = new Formatter(builder);

        Properties allProperties = Config.getAllProperties();
        // The TreeSet sorts keys so the log order is stable; %-48s left-aligns each key in a
        // 48-character field, so key x is followed by 47 spaces and then =value, while longer keys
        // are not cut.
        Set<Object> keys = new TreeSet<>(allProperties.keySet());
        for (Object key : keys)
            formatter.format("%-48s=%s\n", key, allProperties.getProperty(key.toString()));
        formatter.close();

        logger.info(MarkerFactory.getMarker("ENVIRONMENT"), "{}", builder);
        builder.setLength(0);    // quick clear
    }


    /**
     * Resolves the location through the application context, so a classpath: prefix is honored,
     * and parses the whole stream as a JSON array of configs; the stream is closed quietly even
     * when parsing throws.
     */
    private List<StreamdocsConfig> fromJsonArray(String location) throws IOException {
        Resource resource = ApplicationContextProvider.getApplicationContext().getResource(location);
        InputStream is = null;
        try {
            is = resource.getInputStream();
            return SdJsons.fromJson(is, new TypeToken<List<StreamdocsConfig>>() {}.getType());
        } finally {
            Closer.closeQuietly(is);
        }
    }


    /**
     * Read json configs files and migrate them to DB.
     */
    private void saveEnvironment() {
        Logger logger = LoggerFactory.getLogger(StreamDocsCore.class);
        Marker marker = MarkerFactory.getMarker("ENVIRONMENT");
        List<StreamdocsConfig> streamdocsConfigList = load();
        // fix runs before the bootstrap overlay below, so values taken from bootstrapProperties
        // are neither lowercased nor passed to the fixer bean.
        fix(streamdocsConfigList);

        logger.info(marker, "Starting save or update streamdocs config: {} items", streamdocsConfigList.size());
        CommonDao<StreamdocsConfig> dao = Beans.bean(CommonDao.class);
        IdHandler idHandler = IdHandler.getInstance();

        // Fetched once, before the loop: when the table held no rows at start, every entry is
        // inserted directly with a new id and the per-key lookup is skipped.
        List<StreamdocsConfig> legacyConfigs = dao.fetchAll(StreamdocsConfig.class);
        
        // overwrite bootstrap env settings to db
        SpringEnvironment environment = Config.getEnvironment();
        Properties bootProperties = environment.getProperties("bootstrapProperties");
        
        for (StreamdocsConfig streamdocsConfig : streamdocsConfigList) {
            String key = streamdocsConfig.getKey();
			// A bootstrap value wins over the JSON value; removing the key means a later entry
			// with the same key keeps its JSON value.
			if (bootProperties.containsKey(key)) {
                streamdocsConfig.setValue(bootProperties.get(key).toString());
                
                bootProperties.remove(key);
            }
            
            if (legacyConfigs.size() > 0) {
                // An existing row lends its id, so update overwrites that row; a key with no row
                // gets a freshly generated id and is inserted.
                StreamdocsConfig oldConfig = dao.fetchUniqueResultByProperty(StreamdocsConfig.class, "key", streamdocsConfig.getKey());
                logger.debug(marker, "Saving StreamdocsConfig : {}", ReflectionUtils.toMap(streamdocsConfig));
                if (oldConfig == null) {
                    streamdocsConfig.setId(idHandler.generateId());
                    dao.save(streamdocsConfig);
                } else {
                    streamdocsConfig.setId(oldConfig.getId());
                    dao.update(streamdocsConfig);
                }
            } else {
                logger.debug(marker, "Found new StreamdocsConfig : {}", ReflectionUtils.toMap(streamdocsConfig));
                streamdocsConfig.setId(idHandler.generateId());
                dao.save(streamdocsConfig);
            }
        }
    }

    /**
     * Read streamdocs config files to StreamdocsConfig
     * @return streamdocs config entities
     */
    private List<StreamdocsConfig> load() {
        Logger logger = LoggerFactory.getLogger(StreamDocsCore.class);
        List<StreamdocsConfig> streamdocsConfigList = new LinkedList<>();
        List<String> configFileList = Beans.bean("streamdocsConfigList");
        Marker marker = MarkerFactory.getMarker("ENVIRONMENT");

        logger.info(marker, "Start to save streamdocs config. config files : {}", configFileList);

        // Files are read in list order and their entries concatenated, so the same key can appear
        // more than once in the result.
        for (String configFile : configFileList) {
            try {
                streamdocsConfigList.addAll(fromJsonArray("classpath:" + configFile));
            } catch (IOException e) {
                // Any read or parse failure aborts startup; the exists snapshot checks the bare
                // name against the working directory, not the classpath.
                throw new StreamDocsException(SdErrors.SYSTEM_STARTUP)
                    .message("Could not read and parse json file to synchronize config file with database")
                    .snapshot("configFile", configFile)
                    .snapshot("exists", new File(configFile).exists());
            }
        }
        return streamdocsConfigList;
    }

    /**
     * Perform preparation for config value to insert here<br>
     * <ul>
     * <li>Change {@link String#toLowerCase()} image format value for backward compatibility
     * <li>Pass each config to the {@code streamdocsConfigFixer} bean, if there is one
     * </ul>
     * @param streamdocsConfigList config list to fix before updating streamdocs config object
     */
    protected void fix(List<StreamdocsConfig> streamdocsConfigList) {
        ApplicationContext actx = ApplicationContextProvider.getApplicationContext();
        Handleable<Map.Entry<String, String>> bean;

        try {
            // getBean throws BeansException when no bean has this name or it is not a Handleable;
            // a no-op handler is then used, so the loop below needs no null check.
            bean = actx.getBean("streamdocsConfigFixer", Handleable.class);
            LoggerFactory.getLogger(StreamDocsCore.class).debug("found [{}] - {}", "streamdocsConfigFixer", bean);
        } catch(BeansException e) {
            bean = new Handleable<Map.Entry<String, String>>() {

                @Override
                public void handle(Map.Entry<String, String> param) {

                }
            };
        }

        for (StreamdocsConfig config : streamdocsConfigList) {
            // Lowercases only the two image format keys, e.g. PNG becomes png; getValue maps null
            // to an empty string, so toLowerCase cannot fail here.
            if (config.getValue() != null &&
                ("com.seldavex.pdf.rendering.image.format".equals(config.getKey()) ||
                "com.seldavex.pdf.thumbnail.image.format".equals(config.getKey()))) {
                config.setValue(config.getValue().toLowerCase());
            }
            // Each config is passed as a Map.Entry, so the fixer can change its value through
            // setValue before the entry is saved.
            bean.handle(config);

        }
    }
}
