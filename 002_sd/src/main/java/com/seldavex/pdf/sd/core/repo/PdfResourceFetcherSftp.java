/*
 * Downloads a file named by an SFTP URI into today's resource directory through the Sftp helper
 * and wraps it as a PdfResource. The URI is parsed from the raw identifier. The last path segment
 * of the cleaned identifier is percent-decoded to get the real name and extension. The session
 * creator is found by the URI authority and is not restricted to one session type. When errors are
 * ignored, a failed download is only logged. Otherwise it is rethrown, wrapped as a download error
 * unless it is already a Seldavex exception. The helper is closed in finally.
 */
package com.seldavex.pdf.sd.core.repo;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.sftp.SSHSessionCreatable;
import com.seldavex.common.sftp.Sftp;
import com.seldavex.common.util.FileNameUtils;
import com.seldavex.common.util.PathUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.pdf.sd.doc.PdfResourceBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import org.springframework.stereotype.Component;

@Component
public class PdfResourceFetcherSftp extends PdfResourceFetcherAbstractRemoteFile {

    /**
     * Passes 22, the standard SSH port, to the shared remote-file base.
     */
    public PdfResourceFetcherSftp() {
        super(22);
    }

    @Override
    public PdfResource fetch(String identifier, boolean ignoreErrorResource, Long... ids) throws IOException {
        // parse uri info.
        URI uri;
        try {
             uri = new URI(identifier);
        } catch (URISyntaxException e) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT, e);
        }
        identifier = PathUtils.assureSafePath(identifier);

        // The name in the uri is percent-encoded; decode it to get the real filename and extension.
        String  remoteFileName = FileNameUtils.getName(identifier);
        // For example, "r%20a.pdf" becomes "r a.pdf". URLDecoder also turns "+" into a space.
        remoteFileName = URLDecoder.decode(remoteFileName,"UTF-8");
        String extension = FileNameUtils.getExtension(remoteFileName);

        File dir = StreamdocsUtils.resourceDirToday(true);
        File resourceFile = new File(dir, "SFTP_" + idHandler.generateId()+"."+extension);
        SSHSessionCreatable creatable = findSessionCreatable(uri.getAuthority());

        Sftp sftp = new Sftp();
        sftp.sessionCreator(creatable);
        try {
            // uri.getPath() is already decoded, so the server receives the real path.
            sftp.open().localPath(resourceFile.getAbsolutePath()).remotePath(uri.getPath()).get();
        } catch (Exception e) {
            if (ignoreErrorResource) {
                logger.info("Ignored errors fetching the resource from [{}] to [{}]", identifier, resourceFile, logger.isInfoEnabled() ? e : null);
            } else {
                throw e instanceof SeldavexException ? SeldavexException.class.cast(e) : new
                        StreamDocsException(SdErrors.IO_RESOURCE_DOWNLOAD, e);
            }
        } finally {
            // Closing in finally ends the session even when the transfer throws.
            sftp.close();
        }
        return new PdfResourceBuilder(resourceFile, remoteFileName, identifier, uri.toString(), ids)
                .prefix(prefix)
                .useIdToPath(useIdToPath)
                .ignoreErrorResource(ignoreErrorResource)
                .build();

    }
}
