/*
 * Deprecated upload form that adds one serialized string field next to the multipart PDF list.
 */
package com.seldavex.pdf.sd.restapi;

@Deprecated
public class UploadFormMultipartDap extends UploadFormMultipart {

    private String serializedDap;

    public String getSerializedDap() {
    
        return serializedDap;
    }

    public void setSerializedDap(String serializedDap) {
    
        this.serializedDap = serializedDap;
    }
}
