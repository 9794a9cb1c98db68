/*
 * Extends the upload form with the list of PDF files received as multipart parts, bound through
 * the property pdf.
 */
package com.seldavex.pdf.sd.restapi;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public class UploadFormMultipart extends UploadForm {
    
    private List<MultipartFile> pdf;

    public List<MultipartFile> getPdf() {
    
        return pdf;
    }

    public void setPdf(List<MultipartFile> pdfs) {
    
        pdf = pdfs;
    }
}
