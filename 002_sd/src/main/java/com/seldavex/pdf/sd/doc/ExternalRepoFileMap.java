/*
 * Loads external-program definitions from JSON files under the external directory and caches them
 * per file name; download.json is the only file read here. Each cached entry re-parses its file
 * whenever the file's modification time differs from the one recorded at the last successful
 * build. While parsing, every command is scanned for the ${i}, ${o} and ${a} tokens, and their
 * argument positions are stored on the definition, where input, output and extra file paths are
 * later substituted.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.err.EnvironmentException;
import com.seldavex.common.util.Closer;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.core.lang.ExternalDef;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

/**
 * 외부 프로그램 호출하는 <code>경로 -> 명령어</code> 매핑하는 provider
 * @see ExternalRepoFileMap#lazyGet(String)
 * @see  ${home}/external/download.json
 * */
@Repository
public class ExternalRepoFileMap {

	protected Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * The type token keeps the element type ArrayList<ExternalDef> at runtime, which Gson needs to
	 * build ExternalDef objects rather than generic maps.
	 */
	private static final TypeToken<ArrayList<ExternalDef>> TOKEN = new TypeToken<ArrayList<ExternalDef>>() {};
	private final File root;
	private final Gson gson;
    /**
     * Keyed by file name under root. Entries are added once and never removed.
     */
    private Map<String, ExternalDefs> externalMap = new ConcurrentHashMap<>();

	@Autowired
    public ExternalRepoFileMap(@Value("${streamdocs.home}/external") String rootLocation, Gson gson) {
        root = new File(StreamdocsSettings.dirHook(rootLocation));
        this.gson = gson;
    }

	/**
	 * 해당 <code>scheme</code>에 대한 {@link ExternalDef} 반환
	 * 
	 * @return map {@link ExternalDef}
	 * @throws IllegalArgumentException empty json or cannot found any external property or cannot found specified scheme
	 */
    public ExternalDef findByScheme(String scheme) {
        // refresh yields null for a missing or unparsable file, and extractByScheme reports that
        // as IllegalArgumentException.
        return extractByScheme(scheme,
                lazyGet("download.json")
                        .refresh()
        );
    }

	/**
	 * 현재 지원/정의된 {@link ExternalDef#scheme} 스키마를 반환
	 * @return Json에 정의된 모든 scheme을 Set으로 변환한 결과
	 * */
	public Set<String> findSupportableSchemes() {
		Set<String> set = new HashSet<>();
		// A missing, empty or broken download.json supports no scheme.
		List<ExternalDef> externalDefs = lazyGet("download.json").refresh();
		if (null == externalDefs)
			return set;
		for (ExternalDef externalDef : externalDefs) {
			set.add(externalDef.getScheme());
		}
		return set;
	}

    private ExternalDef extractByScheme(String scheme, List<ExternalDef> externalDefs) {
        if (externalDefs == null || externalDefs.isEmpty())
            throw new IllegalArgumentException("cannot found any external program property");
        for (ExternalDef externalDef : externalDefs) {
            // With duplicate schemes, the first definition in file order wins.
            if (externalDef.getScheme().equals(scheme))
                return externalDef;
        }
        throw new IllegalArgumentException("cannot found specified scheme");

    }

    /**
     * Double-checked creation: a second lookup inside the class-wide lock makes concurrent first
     * callers share one ExternalDefs per file name, and so share its cache and lock.
     */
    private ExternalDefs lazyGet(String eventName) {
        ExternalDefs defs = externalMap.get(eventName);
        if (null == defs) {
            synchronized (ExternalRepoFileMap.class) {
                if (null == (defs = externalMap.get(eventName))) {
                    (defs = new ExternalDefs()).location = new File(root, eventName);
                    externalMap.put(eventName, defs);
                }
            }
        }
        return defs;

    }

    class ExternalDefs {
        private File location;
        Long updatedAt;
        private List<ExternalDef > externalDefs;
        private Lock lock = new ReentrantLock();

        public List<ExternalDef > refresh() {
            // A missing file returns null without clearing the cached list.
            if (!location.isFile()) {
                return null;
            }
            // updatedAt unboxes here, so the comparison is numeric. The check runs outside the
            // lock, so threads that miss it rebuild one after another.
            if (null != externalDefs && null != updatedAt && updatedAt == location.lastModified()) {
                return externalDefs;
            }
            lock.lock();
            try {
                log.info("Refreshing external-definition[{}]", location);
                build();
                log.info("Refreshed  external-definition[{}:{}:{}]", location, updatedAt, externalDefs.size());
            } catch (Exception e) {
                // Any failure clears the cache so the next call parses again. This includes an
                // empty command, or an empty file that Gson reads as null, which then fails at
                // size().
                externalDefs = null;
                updatedAt = null;
                log.warn("Ignored to build external[{}]", location, e);
            } finally {
                lock.unlock();
            }
            return externalDefs;
        }

        private void build() throws UnsupportedEncodingException, FileNotFoundException {
            Reader reader = new InputStreamReader(new FileInputStream(location), "UTF-8");
            try {
                externalDefs = gson.fromJson(reader, TOKEN.getType());
            } finally {
                Closer.closeQuietly(reader);
            }
            buildMeta();
            // The timestamp is recorded only after parsing and token scanning succeed.
            updatedAt = location.lastModified();
        }

        private void buildMeta() {
            if (null == externalDefs)
                return;
            for (ExternalDef externalDef : externalDefs) {
                buildMeta(externalDef);
            }
        }

        /**
         * Each argument is checked for ${i}, then ${o}, then ${a}, and only the first match
         * counts. For command [conv, ${i}, -o, ${o}], the input index is 1, the output index is 3
         * and the argument index stays unset. A later argument with the same token overwrites the
         * earlier index.
         */
        private void buildMeta(ExternalDef externalDef) {
            List<String> command = externalDef.getCommand();
            log.debug("command = {}", command);
            if (command == null || command.isEmpty())
                throw new EnvironmentException("empty command");

            for (int i = 0, size = command.size(); i < size; i++) {
                String arg = command.get(i);
                if (arg.contains("${i}"))
                    externalDef.setInputIndex(i);
                else if (arg.contains("${o}"))
                    externalDef.setOutputIndex(i);
                else if (arg.contains("${a}"))
                    externalDef.setArgumentIndex(i);
            }
            if (null == externalDef.getInputIndex())
                log.debug("Undefined input-token[{}] in {}", "${i}", command);
            if (null == externalDef.getOutputIndex())
                log.debug("Undefined output-token[{}] in {}", "${o}", command);
            if (null == externalDef.getArgumentIndex())
                log.debug("Undefined argument-token[{}] in {}", "${a}", command);
        }

    }
}
