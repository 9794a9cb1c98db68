/*
 * Downloads a file named by an FTP URI into today's resource directory and wraps it as a
 * PdfResource. fetch cleans and parses the URI, then looks up credentials by its authority through
 * the inherited findSessionCreatable and accepts only user/password sessions. It then connects,
 * logs in (or goes anonymous), switches to binary mode, enters the parent directory and retrieves
 * the file into a local file named with a generated id. With ignoreErrorResource set, a failure is
 * logged, the partial file is deleted and a resource is still built; otherwise the failure is
 * rethrown. The connection is disconnected in the finally block whatever happens.
 */
package com.seldavex.pdf.sd.core.repo;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.sftp.SSHSessionCreatable;
import com.seldavex.common.sftp.SSHUserPassSession;
import com.seldavex.common.util.Closer;
import com.seldavex.common.util.FileNameUtils;
import com.seldavex.common.util.FileUtils;
import com.seldavex.common.util.NetUtils;
import com.seldavex.common.util.PathUtils;
import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.pdf.sd.doc.PdfResourceBuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.springframework.stereotype.Component;

@Component
public class PdfResourceFetcherFtp extends PdfResourceFetcherAbstractRemoteFile {

    /**
     * Passes 21, the standard FTP port, to the shared remote-file base.
     */
    public PdfResourceFetcherFtp() {
        super(21);
    }

    @Override
    public PdfResource fetch(String identifier, boolean ignoreErrorResource, Long... ids) throws IOException {
        // The identifier is made safe before it is parsed, so the URI, the remote path and the log
        // messages all use the cleaned form.
        identifier = PathUtils.assureSafePath(identifier);

        // parse uri info.
        URI uri;
        try {
            uri = new URI(identifier);
        } catch (URISyntaxException e) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT, e);
        }

        // The authority part of the URI, for example "user@host:21", is the lookup key for the
        // stored connection settings.
        SSHSessionCreatable authSource = findSessionCreatable(uri.getAuthority());
        // An FTP login needs a user name and password, so any other session type is rejected
        // before a connection is opened.
        if (!(authSource instanceof SSHUserPassSession)) {
            throw new StreamDocsException(SdErrors.BUSINESS_TYPE_UNSUPPORTED)
                    .message("Ftp server must be SSHUserPassSession");
        }
        SSHUserPassSession sshUserPassSession = SSHUserPassSession.class.cast(authSource);

        File dir = StreamdocsUtils.resourceDirToday(true);
        String remotePath = uri.getPath();

        // For a path "/docs/a.pdf" this gives "/docs" as the directory to enter and "a.pdf" as the
        // name to retrieve.
        String remoteDir = FileNameUtils.getParent(remotePath);
        String remoteFileName = FileNameUtils.getName(remotePath);

        String extension = FileNameUtils.getExtension(remoteFileName);
        // The local name keeps the remote extension, so "a.pdf" is stored as "FTP_<id>.pdf".
        File resourceFile = new File(dir, "FTP_" + idHandler.generateId() + "." + extension);

        FTPClient ftp = new FTPClient();
        BufferedOutputStream bos = null;
        try {

            // The control encoding is set before connect so that non-ASCII directory and file
            // names go over the wire in it. UTF-8 is used when the session names no encoding.
            final String encoding = sshUserPassSession.getEncoding() == null ? "UTF-8" : sshUserPassSession.getEncoding();
            ftp.setControlEncoding(encoding);

            // A port of -1 means the session has no port, and the default FTP port from NetUtils
            // is used instead.
            ftp.connect(sshUserPassSession.getHost(), sshUserPassSession.getPort() == -1 ? NetUtils
                    .findDefaultPort("ftp") : sshUserPassSession.getPort());
            // The server's greeting reply is checked first. A negative reply disconnects at once
            // and fails as a socket error.
            int resultCode = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(resultCode)) {
                ftp.disconnect();
                throw new StreamDocsException(SdErrors.IO_SOCKET_ERROR)
                        .message("Ftp server is unavailable. Given uri : %s", identifier);
            }
            if (!ftp.isAvailable()) {
                throw new StreamDocsException(SdErrors.IO_SOCKET_ERROR)
                        .message("Ftp server is unavailable. Given uri : %s", identifier);
            }
            // A 5000 ms read timeout is set only after connect, because the socket it applies to
            // exists only then.
            ftp.setSoTimeout(5 * 1000);
            // Passive mode is chosen after connect, because connecting resets the data connection
            // mode. The client then opens the data connections itself.
            ftp.enterLocalPassiveMode();

            // Credentials are used only when both the user name and the password are non-empty.
            // Otherwise the code falls back to an anonymous login with an empty password.
            if (!StringUtils.isEmpty(sshUserPassSession.getUserName()) && !StringUtils.isEmpty(sshUserPassSession.getPassword())) {
                boolean isLogin = ftp.login(sshUserPassSession.getUserName(), sshUserPassSession.getPassword());
                if (!isLogin) {
                    throw new StreamDocsException(SdErrors.IO_UNAUTHENTICATED)
                            .message("Could not login Ftp server. Given uri : %s", identifier);
                }
            } else {
                logger.debug("Could not find user info from uri. loggingin as anonymous : {}", identifier);
                boolean isLogin = ftp.login("anonymous", "");
                if (!isLogin) {
                    throw new StreamDocsException(SdErrors.IO_UNAUTHENTICATED)
                            .message("Could not anonymous login Ftp server. Given uri : %s", identifier);
                }
            }

            // Binary mode stops ASCII line-ending translation from changing the PDF bytes.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);

            // The file is fetched by its bare name after entering its directory. A directory that
            // cannot be entered fails before any local file is created.
            if (!ftp.changeWorkingDirectory(remoteDir)) {
                throw new StreamDocsException(SdErrors.IO_RESOURCE_COPY_MOVE)
                        .message("Could not enter the directory on Ftp server. Given uri : %s", identifier);
            }
            bos = new BufferedOutputStream(new FileOutputStream(resourceFile));
            // retrieveFile returns false when the server refuses the transfer. That case is turned
            // into a copy/move error.
            if (!ftp.retrieveFile(remoteFileName, bos)) {
                throw new StreamDocsException(SdErrors.IO_RESOURCE_COPY_MOVE)
                        .message("Could not download from Ftp server. Given uri : %s", identifier);
            }
        } catch (Exception e) {
            if (ignoreErrorResource) {
                // The exception is passed as the last log argument only when info logging is on,
                // so SLF4J prints its stack trace.
                logger.info("Ignored errors fetching the resource from [{}] to [{}]", identifier, resourceFile, logger.isInfoEnabled() ? e : null);
                // Drop the partially downloaded file.
                Closer.closeQuietly(bos);
                if (resourceFile.isFile()) {
                    FileUtils.deleteFile(resourceFile);
                }
            } else {
                // Seldavex exceptions pass through as they are. Anything else is wrapped as a
                // read/write error with the cause kept.
                throw e instanceof SeldavexException ? SeldavexException.class.cast(e) : new
                        StreamDocsException(SdErrors.IO_RESOURCE_READ_WRITE, e);
            }
        } finally {
            // Closing here flushes the buffered download to disk before the builder reads the
            // file.
            Closer.closeQuietly(bos);
            // Catch exceptions as here is no point to stop other operations if is disconnected.
            try {
                // Disconnect failures are swallowed so they cannot hide the download's result or
                // its exception.
                ftp.disconnect();
            } catch (Exception e) {
            }
        }

        // The remote file name becomes the resource name, and the local file is handed over with
        // the inherited prefix and useIdToPath settings.
        return new PdfResourceBuilder(resourceFile, remoteFileName, identifier, uri.toString(), ids)
                .prefix(prefix)
                .useIdToPath(useIdToPath)
                .ignoreErrorResource(ignoreErrorResource)
                .build();
    }

}
