/*
 * Spring application event whose source is an SdPdfioClContext, returned already cast by
 * getSource; toString gives a one-line summary of the target, task and resource id and version.
 */
package com.seldavex.pdf.sd.core.module;

import com.seldavex.pdf.sd.PdfResource;

import org.springframework.context.ApplicationEvent;

public class SdPdfioClEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    public SdPdfioClEvent(SdPdfioClContext source) {
        super(source);
    }

    @Override
    public SdPdfioClContext getSource() {
        return (SdPdfioClContext)super.getSource();
    }

    @Override
    public String toString() {
        final SdPdfioClContext context = getSource();
        final PdfResource resource = context.getResource();

        final Object resourceId;
        final Object resourceVersion;

        if (null == resource) {
            // With no resource both fields become the character '-', which shows as resource[-][-]
            // in the summary.
            resourceId = resourceVersion = '-';
        } else {
            resourceId = resource.getId();
            resourceVersion = resource.getVersion();
        }

        return String.format("%s: target[%s] task[%s] resource[%s][%s]",
                getClass().getSimpleName(),
                context.getTarget(),
                context.getTask(),
                resourceId,
                resourceVersion);
    }
}
