package com.seldavex.pdf.sd.core.repo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PdfResourceFetcherHttpConfiguration {

    @Bean
    HttpResourceFilenameParser filenamePatternParser() {
        return new FilenamePatternParser();
    }

    @Bean
    HttpResourceFilenameParser filenameStarPatternParser() {
        return new FilenameStarPatternParser();
    }

    private static abstract class RegexParser implements HttpResourceFilenameParser {

        @Override
        public String get(String target) {
            Matcher matcher = pattern().matcher(target); // freshly creates matcher object.
            return matcher.find() ? parse(matcher) : null;
        }

        abstract Pattern pattern();

        abstract String parse(Matcher found);

    }

    private static class FilenamePatternParser extends RegexParser {
        private static final Pattern PATTERN = Pattern.compile("filename=(['\"]?)([\\s\\S]+?)\\1\\s*(?:;|$)");

        @Override
        Pattern pattern() {
            return PATTERN;
        }

        @Override
        String parse(Matcher found) {
            try {
                return URLDecoder.decode(found.group(2), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e); // should not happen
            }
        }

    }

    /**
     * Parses the extended `filename*` form, which names the charset and an optional language tag,
     * each closed by a single quote, and then carries the encoded filename up to the next parameter.
     * <p> For example, <i>filename*=utf-8''2017.pdf </i> means the charset of the file is UTF-8 and the name is <i>2017.pdf</i>
     */
    private static class FilenameStarPatternParser extends RegexParser {
        private static final Pattern EXT_PATTERN = Pattern.compile("filename\\*=([^']*)'[^']*'([\\s\\S]+?)\\s*(?:;|$)");

        @Override
        Pattern pattern() {
            return EXT_PATTERN;
        }

        @Override
        String parse(Matcher matched) {
            try {
                String encoding = matched.group(1);
                if (null == encoding || encoding.isEmpty()) {
                    encoding = "ISO-8859-1"; // Use HTTP default encoding
                }
                return URLDecoder.decode(matched.group(2), encoding);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

        }

    }
}
