/*
 * Picks a fetcher by the identifier's leading scheme text and returns one of six fetchers, each
 * built with the "dap" prefix and id-to-path enabled and each also registered as a bean. The
 * checks run in order with case-sensitive startsWith, so "https" and "ftps" land on the http and
 * ftp fetchers. A bare path with no scheme goes straight to the external fetcher's supportable
 * test.
 */
package com.seldavex.pdf.sd.core.repo;

import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.doc.PdfResourceFetcherExternal;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class PdfResourceFetcherFactoryDap implements PdfResourceFetcherFactory {
    
    private static final String PREFIX_CACHE_DAP = "dap";

    @Override
    public PdfResourceFetchable create(String identifier) {
        
        // Null or empty identifiers are rejected before any prefix test.
        if (identifier == null || identifier.length() == 0) {
            
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
                .message("Given Identifier is null or empty.");

        } else if (identifier.startsWith("file")) {
            
            return fsDapProvider();
            
        }  else if (identifier.startsWith("sftp")) {
            
            return sftpDapProvider();
            
        } else if (identifier.startsWith("ftp")) {
            
            return ftpDapProvider();
            
        } else if (identifier.startsWith("http")) {
            
            return httpDapProvider();
            
        } else if (identifier.startsWith("smb")
                || identifier.startsWith("classpath")
                || identifier.startsWith("jdbc")) {
            
            return uriDapProvider();
            
        } else if (externalDapProvider().supportable(identifier)) {
            
            return externalDapProvider();
            
        } else {
            throw new StreamDocsException(SdErrors.BUSINESS_FEATURE_UNSUPPORTED)
                .message("Could not distinguish given Identifier : %s.Please configure proper PdfResourceProvider implementation for this identifier",
                        identifier);
        }
    }

    @Bean
    PdfResourceFetchable sftpDapProvider() {
        return new PdfResourceFetcherSftp().prefix(PREFIX_CACHE_DAP).useIdToPath(true);
    }
    
    @Bean
    PdfResourceFetchable ftpDapProvider() {
        return new PdfResourceFetcherFtp().prefix(PREFIX_CACHE_DAP).useIdToPath(true);
    }

    @Bean
    PdfResourceFetchable fsDapProvider() {
        return new PdfResourceFetcherFileSystem().prefix(PREFIX_CACHE_DAP).useIdToPath(true);
    }

    @Bean
    PdfResourceFetchable httpDapProvider() {
        return new PdfResourceFetcherHttp().prefix(PREFIX_CACHE_DAP).useIdToPath(true);
    }

    @Bean
    PdfResourceFetchable uriDapProvider() {
        return new PdfResourceFetcherUri().prefix(PREFIX_CACHE_DAP).useIdToPath(true);
    }

    // 외부 DAP 어댑터에서 사용될 provider
    @Bean
    PdfResourceFetcherExternal externalDapProvider() {
        return new PdfResourceFetcherExternal().prefix(PREFIX_CACHE_DAP).useIdToPath(true);
    }

}
