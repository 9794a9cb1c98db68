/*
 * Routes an identifier to one of six injected fetcher components by its form. Bare file paths and
 * "file" identifiers go to the file-system fetcher, followed by tests for the "sftp", "http",
 * "ftp" and "smb"/"classpath"/"jdbc" prefixes. The external fetcher is the last resort. Unlike the
 * DAP factory, it accepts bare paths through Uri.isFilePath and returns the injected components
 * themselves.
 */
package com.seldavex.pdf.sd.core.repo;

import com.seldavex.common.net.uri.Uri;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.doc.PdfResourceFetcherExternal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("pdfResourceFetcherFactory")
class PdfResourceFetcherFactoryDefault implements PdfResourceFetcherFactory {

    @Autowired
    private PdfResourceFetcherFileSystem fileSystemPdfResourceProvider;

    @Autowired
    private PdfResourceFetcherSftp sftpPdfResourceProvider;
    
    @Autowired
    private PdfResourceFetcherHttp httpPdfResourceProvider;

    @Autowired
    private PdfResourceFetcherFtp ftpPdfResourceProvider;
    
    @Autowired
    private PdfResourceFetcherUri uriPdfResourceProvider;

    /**
     * Qualified by name so that the bean pdfResourceFetcherExternal is injected rather than
     * another bean of the same type, such as externalDapProvider.
     */
    @Autowired
    @Qualifier("pdfResourceFetcherExternal")
    private PdfResourceFetcherExternal externalPdfResourceProvider;
    
    @Override
    public PdfResourceFetchable create(String identifier) {
        
        if (identifier == null || identifier.length() == 0) {
            
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
                .message("Given Identifier is null or empty.");

        } else if (Uri.isFilePath(identifier) || identifier.startsWith("file")) {
            
            return fileSystemPdfResourceProvider;
            
        }  else if (identifier.startsWith("sftp")) {
            
            return sftpPdfResourceProvider;
            
        } else if (identifier.startsWith("http")) {
            
            return httpPdfResourceProvider;
            
        } else if (identifier.startsWith("ftp")) {
            
            return ftpPdfResourceProvider;
            
        } else if (identifier.startsWith("smb")
                || identifier.startsWith("classpath")
                || identifier.startsWith("jdbc")) {
            
            return uriPdfResourceProvider;
            
        } else if (externalPdfResourceProvider.supportable(identifier)) {
            
            return externalPdfResourceProvider;
            
        } else {
            throw new StreamDocsException(SdErrors.BUSINESS_FEATURE_UNSUPPORTED)
                .message("Could not distinguish given Identifier : %s.Please configure proper PdfResourceProvider implementation for this identifier",
                        identifier);
        }
    }

}
