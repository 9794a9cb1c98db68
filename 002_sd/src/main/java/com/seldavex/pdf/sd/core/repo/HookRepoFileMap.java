/*
 * Serves hook definitions per event name from JSON files in a hook directory, one file per event
 * named exactly after it. findBy creates one HookDefs entry per event in a concurrent map. Each
 * lookup calls refresh, which re-parses the file whenever its last-modified time differs from the
 * cached one. The hookFileExporter bean writes lists into the same directory, so the next lookup
 * picks up an export through the changed timestamp.
 */
package com.seldavex.pdf.sd.core.repo;

import com.seldavex.common.util.Closer;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.HookRepo;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.lang.HookDef;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Repository;

@Repository
class HookRepoFileMap implements HookRepo {
    private static final TypeToken<ArrayList<HookDef>> TOKEN = new TypeToken<ArrayList<HookDef>>() {
    };
    protected Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Directory holding one JSON file per event; buildRootPath sets it during injection, and both
     * lookups and exports resolve file names against it.
     */
    File root;
    /**
     * One HookDefs per event name; entries are only ever added here, even when the event's file is
     * later missing.
     */
    Map<String, HookDefs> hookMap = new ConcurrentHashMap<String, HookDefs>();
    @Autowired
    private Gson gson;


    @Autowired
    void buildRootPath(@Value("${streamdocs.home}/hook") String rootLocation) throws IOException {
        root = new File(StreamdocsSettings.dirHook(rootLocation));
    }

    /**
     * Cached parse of one event's file: the list plus the file timestamp it was read at; a null
     * updatedAt marks the cache as stale.
     */
    class HookDefs {
        private File location;
        Long updatedAt;
        private List<HookDef> hookDefs;
        private Lock lock = new ReentrantLock();

        /**
         * Returns null without touching the cache when the file is missing. Otherwise it rebuilds
         * when there is no list, no timestamp, or a file lastModified that differs from updatedAt;
         * for example, cached 1000 against file 2000 triggers a reparse. Any failure in build
         * clears both fields, so the caller gets null and the next call tries again.
         */
        public List<HookDef> refresh() {
            if (!location.isFile()) {
                return null;
            } else if (hookDefs == null || updatedAt==null || updatedAt != location.lastModified()) {
                lock.lock();
                try {
                    log.info("Refreshing hook-definition[{}]", location);
                    build();
                    log.info("Refreshed  hook-definition[{}:{}:{}]", location, updatedAt, hookDefs.size());
                } catch (Exception e) {
                    hookDefs = null;
                    updatedAt = null;
                    log.warn("Ignored to build hook[{}]", location, e);
                } finally {
                    lock.unlock();
                }
            }
            return hookDefs;
        }

        private void build() throws UnsupportedEncodingException, FileNotFoundException {
            Reader reader = new InputStreamReader(new FileInputStream(location), "UTF-8");
            try {
                hookDefs = gson.fromJson(reader, TOKEN.getType());
            } finally {
                Closer.closeQuietly(reader);
            }
            buildMeta();
            // The timestamp is recorded only after parsing and validation succeed, so a rejected
            // file stays stale and is re-read on every lookup.
            updatedAt = location.lastModified();
        }

        private void buildMeta() {
            if (null == hookDefs) {
                return;
            }

            for (HookDef hookDef : hookDefs) {
                buildMeta(hookDef);
            }
        }


        /**
         * Records which argument holds ${i} and which holds ${o}; for example,
         * ["tool","${i}","-o","${o}"] gives input index 1 and output index 3. An argument
         * containing both tokens counts only as input, and a later match overwrites an earlier
         * one. A missing or empty command, or no input token, throws, so refresh discards the
         * whole file; a missing output token is only logged.
         */
        private void buildMeta(HookDef hookDef) {

            List<String> command = hookDef.getCommand();
            log.debug("command = {}", command);
            if (command == null || command.isEmpty()) {
                throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("empty command");
            }
            int size = command.size();
            for (int i = 0; i < size; i++) {
                String arg = command.get(i);
                if (arg.contains("${i}")) {
                    hookDef.setInputIndex(i);
                } else if (arg.contains("${o}")) {
                    hookDef.setOutputIndex(i);
                }
            }

            if (null == hookDef.getInputIndex()) {
                throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
                        .message("Not found input-token[%s] in %s", "${i}", command);
            }

            if (null == hookDef.getOutputIndex()) {
                log.debug("Undefined ouput-token[{}] in {}", "${o}", command);
            }
        }

    }

    @Override
    public List<HookDef> findBy(String eventName) {
        // Null or empty names return null before any map entry or file path is created.
        if (null == eventName || eventName.isEmpty()) {
            return null;
        }
        return lazyGet(eventName).refresh();

    }

    private HookDefs lazyGet(String eventName) {
        HookDefs hookDefs = hookMap.get(eventName);
        if (null == hookDefs) {
            // Double-checked creation under a class-wide lock, so concurrent first lookups for one
            // event share a single HookDefs and its lock.
            synchronized (HookRepoFileMap.class) {
                // DCL double check locking
                if (null == (hookDefs = hookMap.get(eventName))) {
                    (hookDefs = new HookDefs()).location = new File(root, eventName);
                    hookMap.put(eventName, hookDefs);
                }
            }
        }
        return hookDefs;
    }
    
    /**
     * Built on first use. Export creates the directory, writes the list as JSON to root/eventName
     * and closes the writer even on failure; the new timestamp makes the next findBy reparse the
     * file.
     */
    @Bean
    @Lazy
    HookFileExportable hookFileExporter() {
        return new HookFileExportable() {
            
            @Override
            public File export(String eventName, List<HookDef> hookDefs) throws IOException {
                root.mkdirs();
                File file = new File(root, eventName);
                Writer writer = new OutputStreamWriter(new FileOutputStream(file), StreamdocsConstants.defaultCharset());
                try {
                    gson.toJson(hookDefs, writer);
                    log.debug("Exported hook[{}] to [{}]", eventName, file);
                    
                    return file;
                } finally {
                    Closer.close(writer);
                }
            }

            @Override
            public File root() {
                return root;
            }
        };
    }
}
