/*
 * Fetches a resource named by a URI-style identifier by running an external program chosen by the
 * URI scheme. fetch cleans the identifier, writes its query parameters as a JSON argument file in
 * today's resource directory, and forks the mapped program with the URI path and that file's path.
 * It then deletes the argument file and passes the result to PdfResourceBuilder, which moves it
 * into storage. The values set by prefix and useIdToPath are kept on the instance and forwarded to
 * every build. supportable reports whether the identifier's scheme has a mapped program.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.err.StorageException;
import com.seldavex.common.err.Tracer;
import com.seldavex.common.util.FileUtils;
import com.seldavex.common.util.IdHandler;
import com.seldavex.common.util.PathUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.repo.PdfResourceFetchable;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PdfResourceFetcherExternal implements PdfResourceFetchable {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	private String prefix;
    private boolean useIdToPath = false;
    
    @Autowired private ExternalService externalService;
    @Autowired private ExternalRepoFileMap externalRepoFileMap; 
    @Autowired private IdHandler idHandler;
    @Autowired private Gson gson;
    
    public PdfResourceFetcherExternal prefix(String prefix) {
		this.prefix = prefix; return this;
	}
    public PdfResourceFetcherExternal useIdToPath(boolean useIdToPath) {
        this.useIdToPath = useIdToPath; return this;
    }
	
    @Override
    public PdfResource fetch(String identifier, boolean ignoreErrorResource, Long ... ids) throws IOException {
        if(identifier == null) throw new IllegalArgumentException("Identifier should not be null.");
        identifier = PathUtils.assureSafePath(identifier).replaceAll("[/]{2,}", "/");
        // URI.create throws IllegalArgumentException when the cleaned identifier is not valid URI
        // syntax.
        URI uri = URI.create(identifier);

        String query = uri.getQuery();

        // A freshly generated id in the name keeps separate fetches from writing the same argument
        // file.
        File argumentJsonFile = new File(StreamdocsUtils.resourceDirToday(true), "EXTERNAL_"+idHandler.generateId()+".json");
        FileUtils.saveAs(argumentJsonFile, gson.toJson(queryParamParseToArgument(query)));
        // Starts as the day's directory and is replaced by the returned file only when the fork
        // succeeds.
        File tmpResourceFile = StreamdocsUtils.resourceDirToday(true);

        try {
            // The path goes in without its leading slash, so /host/p is passed as host/p.
            tmpResourceFile = externalService.forkAndExec(externalRepoFileMap.findByScheme(uri.getScheme()),
                    assureSafePath(uri.getPath()), argumentJsonFile.getCanonicalPath());
        } catch (IOException e) {
            // With ignoreErrorResource the failure is only logged, and the builder below still
            // runs.
            if(ignoreErrorResource) {
                log.info("Ignored errors fetching the resource from [{}] to [{}]", identifier, tmpResourceFile);
            } else {
                Tracer<?> tracer = Tracer.create()
                        .snapshot("identifier", identifier)
                        .snapshot("copy-from", tmpResourceFile.getCanonicalFile())
                        .snapshot("copy-to", tmpResourceFile.getCanonicalFile());

                tracer.message("process fork is occurred error").fire(new StorageException(e));
            }
        } finally {
            // Deleted whether the fork succeeds or fails; the result of the delete is not checked.
            argumentJsonFile.delete();
        }

        // The fetched file's name becomes the given name and the cleaned identifier becomes the
        // external id. ids pass through to choose the resource id or the subdirectory.
        return new PdfResourceBuilder(tmpResourceFile, tmpResourceFile.getName(), identifier, uri.toString(), ids)
        .prefix(prefix)
        .useIdToPath(useIdToPath)
        .ignoreErrorResource(ignoreErrorResource)
        .build();
    }
    /**
     * Strips one leading slash so the path is relative: /docs/a becomes docs/a. null passes
     * through unchanged.
     */
    private String assureSafePath(String path) {
        if(path != null && path.startsWith("/")) {
            path = path.substring(1);
        } 
        return path;
    }
    
    /**
     * Pairs split on '&' and on the first '='. Keys and values are UTF-8 decoded, with '+' read as
     * a space. A later duplicate key overwrites an earlier one. Example: "a=1&b=x%20y" gives {a=1,
     * b=x y}. A pair without '=' has an empty value and an empty pair is skipped, so "a&&b=2" gives
     * {a=, b=2}. Null or empty input gives an empty map.
     */
    public Map<String, String> queryParamParseToArgument(String externalArguments)
			throws UnsupportedEncodingException {
		Map<String, String> queryPairs = new HashMap<String, String>();
		if (externalArguments == null || externalArguments.isEmpty())
			return queryPairs;

		String[] pairs = externalArguments.split("&");

		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			if (pair.isEmpty())
				continue;

			String key = URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8");
			String value = idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), "UTF-8");

			queryPairs.put(key, value);
		}
		return queryPairs;
	}
    
    /**
     * Applies the same PathUtils cleaning as fetch but no slash collapse. An identifier without a
     * scheme looks up a null scheme.
     */
    public boolean supportable(String identifier) {
        if(identifier == null) throw new IllegalArgumentException("Identifier should not be null.");
        identifier = PathUtils.assureSafePath(identifier);
        Set<String> supportableSchemes = externalRepoFileMap.findSupportableSchemes();
        String scheme = URI.create(identifier).getScheme();
        return supportableSchemes.contains(scheme);
    }
}
