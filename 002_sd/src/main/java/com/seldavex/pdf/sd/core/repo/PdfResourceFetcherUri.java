/*
 * Fetches a resource of any URI scheme by delegating to UriResource and wraps the saved file as a
 * PdfResource. A uniquely named empty temp file, "<scheme>_" plus a random part plus the name's
 * extension, is created in today's resource directory first, and the content is saved into it.
 * When errors are ignored, a failed save deletes that file and a resource is still built.
 * Otherwise the exception is rethrown as it is, without wrapping.
 */
package com.seldavex.pdf.sd.core.repo;

import com.seldavex.common.util.FileNameUtils;
import com.seldavex.common.util.UriResource;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.pdf.sd.doc.PdfResourceBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class PdfResourceFetcherUri implements PdfResourceFetchable {

    private String prefix;

    public PdfResourceFetcherUri prefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    private boolean useIdToPath = false;

    public PdfResourceFetcherUri useIdToPath(boolean useIdToPath) {
        this.useIdToPath = useIdToPath;
        return this;
    }

    @Override
    public PdfResource fetch(String identifier, boolean ignoreErrorResource, Long... ids) throws IOException {
        String name = FileNameUtils.getName(identifier);
        // For "a.pdf" the suffix is ".pdf". The dot is added here because createTempFile uses the
        // suffix verbatim.
        String extension = "." + FileNameUtils.getExtension(name);

        File tempResourceDir = StreamdocsUtils.resourceDirToday(true);

        URI uri = URI.create(identifier);
        // createTempFile makes the file on disk right away, so its name cannot clash with a
        // concurrent fetch.
        File resourceFile = File.createTempFile(uri.getScheme() + "_", extension, tempResourceDir);

        try {
            UriResource.of(identifier).saveAs(resourceFile);
        } catch (Exception e) {
            if (!ignoreErrorResource) {
                throw e;
            }
            // Drop the empty or partial file, as the other fetchers do when they ignore an error.
            resourceFile.delete();
        }

        // The raw identifier serves as both the identifier and the URI string, with the last path
        // segment as the resource name.
        return new PdfResourceBuilder(resourceFile, name, identifier, identifier, ids)
                .prefix(prefix)
                .useIdToPath(useIdToPath)
                .ignoreErrorResource(ignoreErrorResource)
                .build();
    }

}
