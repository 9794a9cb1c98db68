/*
 * Downloads an HTTP(S) resource with the shared Apache HttpClient into today's resource directory
 * and wraps it as a PdfResource. The identifier is cleaned and then re-encoded, so international
 * hosts and unsafe path characters are accepted, and a GET is run. The file name comes from
 * Content-Disposition through the injected parsers, or from the last URL path segment. Status
 * codes of 400 and above fail. The body is written to "HTTP_<id>", then renamed to take an
 * extension taken from that name or, failing that, detected from the content. The response is
 * closed and the connection released in finally.
 */
package com.seldavex.pdf.sd.core.repo;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.util.Closer;
import com.seldavex.common.util.FileNameUtils;
import com.seldavex.common.util.FileUtils;
import com.seldavex.common.util.IdHandler;
import com.seldavex.common.util.Is;
import com.seldavex.common.util.PathUtils;
import com.seldavex.common.util.StringUtils;
import com.seldavex.file.Mimes;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.pdf.sd.doc.PdfResourceBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

@Component
@Primary
public class PdfResourceFetcherHttp implements PdfResourceFetchable {

    private final Logger logger = LoggerFactory.getLogger(PdfResourceFetcherHttp.class);

    @Autowired
    private CloseableHttpClient client;

    @Autowired
    private IdHandler idHandler;

    /**
     * Parsers are tried in list order, and the first non-blank result wins.
     */
    @Autowired
    private List<HttpResourceFilenameParser> httpResourceFilenameParsers;

    /**
     * prefix and useIdToPath are passed to every built resource. Because this is a singleton bean,
     * the fluent setters change them for all later fetches.
     */
    private String prefix;

    private boolean useIdToPath = false;

    public PdfResourceFetcherHttp prefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public PdfResourceFetcherHttp useIdToPath(boolean useIdToPath) {
        this.useIdToPath = useIdToPath;
        return this;
    }

    @Override
    public PdfResource fetch(String identifier, boolean ignoreErrorResource, Long... ids) throws IOException {
        identifier = PathUtils.assureSafePath(identifier);

        identifier = getProperlyEncodedIdentifier(identifier);

        URI uri = URI.create(identifier);

        // The extension is applied after the download, once it is known.
        File resourceFile = new File(StreamdocsUtils.resourceDirToday(true), "HTTP_" + idHandler.generateId());
        HttpGet getRequest = new HttpGet(identifier);

        CloseableHttpResponse response = null;
        String resourceFilename = null;
        try {
            response = client.execute(getRequest);
            // The name is read before the status check so that the ignore-errors path can still
            // use its extension.
            resourceFilename = filename(response, identifier);
            int respCode = response.getStatusLine().getStatusCode();
            // Only 404 and 410 count as "not found". For example, a 500 fails as a read/write
            // error.
            if (respCode >= 400) {
                throw new StreamDocsException(respCode == 404 || respCode == 410 ? SdErrors.IO_RESOURCE_NOT_FOUND : SdErrors.IO_RESOURCE_READ_WRITE)
                        .message("Server returned HTTP(s) response code: %d for URL: %s", respCode, identifier);
            }
            // copy closes the entity's content stream as well as the file.
            copy(response.getEntity().getContent(), resourceFile);

            String ext = FileNameUtils.getExtension(resourceFilename);
            // For "report.pdf" the extension is "pdf". A name such as "download" instead has its
            // type detected from the downloaded bytes.
            if (Is.empty(ext)) { // no extension in the name, so detect it from the content
                ext = assumeExtension(resourceFile);
            }
            resourceFile = applyExtension(resourceFile, ext);
        } catch (Exception e) {
            if (ignoreErrorResource) {
                // This uses commons-io's getExtension, which returns null for a null name, hence
                // the null check. Only the File reference gains the extension; nothing on disk is
                // renamed here.
                String ext = FilenameUtils.getExtension(resourceFilename);
                if(null!=ext&&!ext.isEmpty()){
                    resourceFile =  new File(resourceFile.getParent(),resourceFile.getName()+"."+ext);
                }

                logger.info("Ignored errors fetching the resource from [{}] to [{}]", identifier, resourceFile, logger.isInfoEnabled() ? e : null);
            } else {
                // Seldavex exceptions pass through unchanged. Anything else is wrapped as a
                // download error.
                throw e instanceof SeldavexException ? SeldavexException.class.cast(e) : new
                        StreamDocsException(SdErrors.IO_RESOURCE_DOWNLOAD, e);
            }
        } finally {
            // Closing the response and then releasing the request's connection returns the
            // connection to the client.
            Closer.closeQuietly(response);
            getRequest.releaseConnection();
        }

        return new PdfResourceBuilder(resourceFile, resourceFilename, identifier, uri.toString(), ids)
                .prefix(prefix)
                .useIdToPath(useIdToPath)
                .ignoreErrorResource(ignoreErrorResource)
                .build();
    }

    /**
     * Copies the whole stream into the file and closes both streams even when the copy fails, so
     * no file handle is left open.
     */
    private void copy(InputStream content, File resourceFile) throws FileNotFoundException, IOException {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(resourceFile);
            StreamUtils.copy(content, outputStream);
        } finally {
            Closer.closeQuietly(outputStream, content);
        }
    }

    /**
     * A blank or unparsable Content-Disposition falls back to the URL path. For example,
     * "/files/r.pdf" gives "r.pdf".
     */
    private String filename(HttpResponse response, String identifier) {
        Header contentDisposition = response.getFirstHeader("Content-Disposition");
        String filename = null;
        if (contentDisposition != null && contentDisposition.getValue() != null) {
            filename = filename(contentDisposition);
        }
        if (null == filename || filename.trim().isEmpty()) {
            filename = FileNameUtils.getName(URI.create(identifier).getPath());
        }
        return filename;
    }

    private String filename(Header header) {
        for (HttpResourceFilenameParser parser : httpResourceFilenameParsers) {
            String result = parser.get(header.getValue());
            if (result != null && !result.trim().isEmpty()) {
                return result;
            }
        }
        return null;
    }

    /**
     * new URL throws MalformedURLException, an IOException, for an unknown protocol. The
     * seven-argument URI constructor quotes characters that are not allowed, and toASCIIString
     * escapes non-ASCII ones.
     */
    private String getProperlyEncodedIdentifier(String identifier) throws IOException {
        URL url = new URL(identifier);
        try {
            identifier = new URI(url.getProtocol(),
                    url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(),
                    url.getRef()).toASCIIString();

        } catch (URISyntaxException e) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT, e);
        }
        return identifier;
    }

    /**
     * The detected extension comes with a leading dot, so ".pdf" becomes "pdf". Finding no
     * extension fails the fetch, because the file type cannot be fixed.
     */
    private String assumeExtension(File resourceFile) throws IOException {
        String ext = Mimes.global().getRepresentativeExtension(resourceFile);
        if (StringUtils.isEmpty(ext)) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
                    .message("Cannot assume the given file's extension.");
        }
        return ext.substring(1); // Remove leading dot
    }

    /**
     * The downloaded file is renamed on disk, and a File for the new path is returned so later
     * steps point at the renamed file.
     */
    private File applyExtension(File resourceFile, String ext) throws IOException {
        String modifiedFileName = FileNameUtils.changeExtension(resourceFile.getAbsolutePath(), ext);
        FileUtils.rename(resourceFile.getAbsolutePath(), modifiedFileName);
        return new File(modifiedFileName);
    }

}
