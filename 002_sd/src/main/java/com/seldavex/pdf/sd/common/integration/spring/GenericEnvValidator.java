/*
 * Runs every EnvValidatable bean found in the Spring context against the configuration properties
 * and gathers their findings into a Result. Validators are collected and sorted once when the
 * context is injected. Each validate call then logs and runs them in that order, adding each
 * returned level and value entry to a fresh Result that is kept as the last result. Result sorts
 * entries into lists by level, tracks the highest level seen and renders everything as one framed
 * log block whose log method follows that level. On close, the last result is dumped again if it
 * holds any entries.
 */
package com.seldavex.pdf.sd.common.integration.spring;

import com.seldavex.common.env.Config;
import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.core.StreamDocsCore;
import com.seldavex.pdf.sd.env.EnvValidatable;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * get env validators from spring's application context.
 */
@Service
public class GenericEnvValidator implements Closeable {

    /**
     * Logs under the StreamDocsCore category rather than this class, so validation output follows
     * the core logger's settings.
     */
    protected Logger log = LoggerFactory.getLogger(StreamDocsCore.class);

    /**
     * Collects validator findings; each list stays null until an entry of its level arrives, so
     * the getters may return null.
     */
    public static class Result {
        private List<Entry<Level, Object>> errors;
        private List<Entry<Level, Object>> warns;
        private List<Entry<Level, Object>> miscs;
        /**
         * Highest level added so far; it starts at INFO and only rises, so entries below INFO
         * leave it at INFO.
         */
        private transient Level level = Level.INFO;
        /**
         * Set by any non-null add; it chooses between the framed report and the plain 'Valid
         * configs.' text.
         */
        private transient boolean message = false;
        /**
         * Refreshed on every dump from the logger's debug setting, and enables stack trace output
         * in format.
         */
        private transient boolean detail = false;

        public void dump(Logger logger) {
            detail = logger.isDebugEnabled();
            StringBuilder builder = new StringBuilder();
            Formatter formatter = new Formatter(builder);
            // With findings, the text is framed by hash rules with a status line such as
            // 'SEVERE[1], warnings[0], miscs[2]'; otherwise it is only the toString text.
            if (message) {
                formatter.format("Invalid configs");
                formatter.format("\n\n##############################################################################");
                formatter.format("\n# CONFIG STATUS : %s", this);
                formatter.format("\n#-----------------------------------------------------------------------------");
            } else {
                formatter.format("%s", this);
            }

            // Errors come first, then warnings, then other entries, each group in the order it was
            // added.
            format(formatter, errors)
                    .format(formatter, warns)
                    .format(formatter, miscs);

            if (message) {
                formatter.format("\n##############################################################################\n");
            }

            Marker marker = MarkerFactory.getMarker("ENVIRONMENT");
            // The overall level picks the log method: SEVERE logs as error, WARNING as warn and
            // anything else as info.
            if (Level.SEVERE == level) {
                logger.error(marker, "{}", builder);
            } else if (Level.WARNING == level) {
                logger.warn(marker, "{}", builder);
            } else {
                logger.info(marker, "{}", builder);
            }
        }

        /**
         * Appends one '# LEVEL  |value' line per entry, with the level padded to seven characters,
         * and returns this so calls chain. With debug on and a Throwable value, it prints the
         * stack frames, then each cause's description and frames, following getCause until null.
         */
        private Result format(Formatter formatter, List<Entry<Level, Object>> messages) {
            if (null == messages || messages.isEmpty()) {
                return this;
            }

            for (Entry<Level, Object> entry : messages) {
                formatter.format("\n# %-7s|%s", entry.getKey(), entry.getValue());
                if (detail && Throwable.class.isInstance(entry.getValue())) {
                    // The top throwable's description is already on the entry line, so only causes
                    // get their own header line.
                    boolean nested = false;
                    Throwable throwable = Throwable.class.cast(entry.getValue());
                    while (null != throwable) {
                        if (nested) {
                            formatter.format("\n#    %s", throwable);
                        }
                        StackTraceElement[] stackTraces = throwable.getStackTrace();
                        for (StackTraceElement elem : stackTraces) {
                            formatter.format("\n#        at %s", elem);
                        }
                        throwable = throwable.getCause();
                        nested = true;
                    }
                }
            }
            return this;
        }

        public boolean hasError() {
            return null != errors && !errors.isEmpty();
        }

        /**
         * Null entries are ignored and do not set message. A WARNING entry after INFO raises level
         * to WARNING, and a later FINE entry leaves it there because only a higher intValue
         * replaces it.
         */
        public void add(Entry<Level, Object> entry) {
            if (null == entry) {
                return;
            }
            this.message = true;
            lazyGet(entry.getKey()).add(entry);
            if (level.intValue() < entry.getKey().intValue()) {
                level = entry.getKey();
            }
        }

        /**
         * Compares by identity against the Level constants: SEVERE goes to errors, WARNING to
         * warns, and every other level, INFO included, to miscs. Each list is created on first
         * use.
         */
        private List<Map.Entry<Level, Object>> lazyGet(Level key) {
            if (key == Level.SEVERE) {
                if (null == errors) {
                    return errors = new ArrayList<>();
                }
                return errors;
            } else if (key == Level.WARNING) {
                if (null == warns) {
                    return warns = new ArrayList<>();
                }
                return warns;

            } else {
                if (null == miscs) {
                    return miscs = new ArrayList<>();
                }
                return miscs;
            }
        }

        public List<Entry<Level, Object>> getErrors() {
            return errors;
        }

        public List<Entry<Level, Object>> getWarns() {
            return warns;
        }

        public List<Entry<Level, Object>> getMiscs() {
            return miscs;
        }

        @Override
        public String toString() {
            return message
                    ? String.format("SEVERE[%d], warnings[%d], miscs[%d]", sizeOf(errors), sizeOf(warns), sizeOf(miscs))
                    : "Valid configs.";
        }

        /**
         * A null list counts as zero, so toString works before any entry of that level arrives.
         */
        private Number sizeOf(List<?> l) {
            return null == l ? 0 : l.size();
        }

        public boolean hasWarns() {
            return null != warns && !warns.isEmpty();
        }

        public boolean hasMessage() {
            return (null != miscs && !miscs.isEmpty()) || hasWarns() || hasError();
        }
    }

    /**
     * Returned when there are no validators; it holds no entries, so it reports 'Valid configs.'
     * and no error. It is one shared instance and is never stored as lastResult.
     */
    private static final Result EMPTY = new Result() {
        @Override
        public boolean hasError() {
            return false;
        }
    };

    /**
     * Sorted validators set by setApplicationContext; validate needs this set first.
     */
    private Collection<EnvValidatable> validators;
    /**
     * Result of the latest validate run that had validators, read by close.
     */
    private Result lastResult = null;

    public Result validate() {
        return validate(Config.getAllProperties());
    }

    /**
     * Spring calls this injection method with the context. Validators are ordered by ascending
     * priority with ties broken by name; for example, b(2), c(1) and a(1) run as a, c, b.
     */
    @Autowired
    public void setApplicationContext(ApplicationContext actx) {
        ArrayList<EnvValidatable> list = new ArrayList<EnvValidatable>(actx.getBeansOfType(EnvValidatable.class)
                .values());
        Collections.sort(list, new Comparator<EnvValidatable>() {
            @Override
            public int compare(EnvValidatable o1, EnvValidatable o2) {
                int p = (o1.priority() == o2.priority()) ? 0 : (o1.priority() > o2.priority() ? 1 : -1);
                return 0 == p ? o1.name().compareTo(o2.name()) : p;
            }
        });
        validators = list;
    }

    public Result validate(Properties allProperties) {
        // With no validators, this returns the shared EMPTY result and leaves lastResult
        // unchanged.
        if (validators.isEmpty()) {
            return EMPTY;
        }
        Marker marker = MarkerFactory.getMarker("ENVIRONMENT");
        Result result = new Result();
        for (EnvValidatable validator : validators) {
            // Logs the validator's name, or its simple class name when the name is blank.
            log.info(marker, "Checking - [{}]",
                    StringUtils.defaultIfBlank(validator.name(), validator.getClass().getSimpleName()));
            // Each validator returns one entry or null, and add routes the entry to the list for
            // its level.
            result.add(validator.validate(allProperties));
        }
        lastResult = result;
        return result;
    }

    /**
     * Spring calls close on Closeable beans at context shutdown. Only a last result with entries
     * is dumped, so a run without findings logs nothing here.
     */
    @Override
    public void close() throws IOException {
        if (null != lastResult && lastResult.hasMessage()) {
            lastResult.dump(log);
        }
    }
}
