/*
 * Copies a local file, named by a path or a file URI, into the day's resource directory under a
 * generated name. The copy is wrapped in a PdfResource that carries the original name, the
 * identifier and a URI form of the source. Read or copy failures throw; when ignoreErrorResource
 * is set they are only logged, and the resource is still built around the intended copy path.
 */
package com.seldavex.pdf.sd.core.repo;

import com.seldavex.common.net.uri.Uri;
import com.seldavex.common.util.FileNameUtils;
import com.seldavex.common.util.FileUtils;
import com.seldavex.common.util.IdHandler;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.pdf.sd.doc.PdfResourceBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class PdfResourceFetcherFileSystem implements PdfResourceFetchable {
    protected final Logger log = LoggerFactory.getLogger(getClass());

    private String prefix;
    private boolean useIdToPath = false;

    @Autowired
    private IdHandler idHandler;

    public PdfResourceFetcherFileSystem prefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public PdfResourceFetcherFileSystem useIdToPath(boolean useIdToPath) {
        this.useIdToPath = useIdToPath;
        return this;
    }

    @Override
    public PdfResource fetch(String identifier, boolean ignoreErrorResource, Long... ids) throws IOException {
        File original = null;
        
        try {
            // Canonicalising resolves relative segments such as ".." before the name and URI are
            // taken. A non-path identifier must parse as a URI, and a syntax error becomes
            // BUSINESS_INVALID_ARGUMENT.
            if (Uri.isFilePath(identifier)) {
                original = new File(identifier).getCanonicalFile();
            } else {
                original = new File(new URI(identifier)).getCanonicalFile();
            }
        } catch(URISyntaxException e) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT, e);
        }

        // The target name is "FILE_" plus a generated id plus the source extension; for example,
        // /data/a.pdf copies to FILE_<id>.pdf.
        File resourceFile =
                new File(StreamdocsUtils.resourceDirToday(true),
                        "FILE_" + idHandler.generateId() + '.' + FileNameUtils.getExtension(original.getName()));

        // An unreadable source short-circuits before any copy. The error code tells the two cases
        // apart: IO_RESOURCE_NOT_FOUND for an unreadable source and IO_RESOURCE_COPY_MOVE for a
        // failed copy.
        if (!original.canRead() || !FileUtils.copyFile(original, resourceFile)) {
            if (!ignoreErrorResource) {
                boolean notReadable = !original.canRead();
                throw new StreamDocsException(notReadable ? SdErrors.IO_RESOURCE_NOT_FOUND : SdErrors.IO_RESOURCE_COPY_MOVE)
                        .message(notReadable ? "Reading source file is unavailable" : "Could not copy required file")
                        .snapshot("identifier", identifier)
                        .snapshot("copy-from", original.getAbsolutePath())
                        .snapshot("copy-to", resourceFile.getAbsolutePath());
            } else {
                log.info("Ignored errors fetching the resource from [{}:{}] to [{}]", identifier, original ,resourceFile);
            }
        }
        
        // The source URI is the identifier itself when it starts with "file" in any letter case,
        // otherwise the canonical file's URI; for example, "/data/a.pdf" gives "file:/data/a.pdf".
        return new PdfResourceBuilder(resourceFile, original.getName(),
                identifier, 
                identifier.toLowerCase().startsWith("file")
                        ? identifier
                        : original.toURI().toString(), ids)
                .prefix(prefix).useIdToPath(useIdToPath)
                .ignoreErrorResource(ignoreErrorResource)
                .build();
    }
}
