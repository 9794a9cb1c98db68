/*
 * Per-document cache maintenance under /v4/documents/{id}/tool. "clear" deletes the document's
 * cached data through PdfResourceManager. "recache" first clears it and then publishes a
 * REGISTERED SdResourceEvent, so listeners handle the document as if it had just been registered.
 * The POST /recache/put route is an alias for recache.
 */
package com.seldavex.pdf.sd.tool;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.lang.SdResourceEvent;
import com.seldavex.pdf.sd.doc.PdfResourceManager;
import com.seldavex.pdf.sd.restapi.ResponseProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/v4/documents/{streamdocsId:[0-9]+}/tool")
public class ToolController {
    @Autowired
    private PdfResourceManager resourceManager;
    @Autowired
    private ApplicationEventPublisher publisher;

    /**
     * Clear cache
     */
    @RequestMapping(value = "/clear", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<?> clearCache(@PathVariable("streamdocsId") PdfResource pdf) {
        // Nothing else is done after deleting, so later requests have to rebuild whatever they
        // need.
        resourceManager.deleteCache(pdf);
        return ResponseProvider.NO_CONTENT;
    }

    /**
     * Recache: clears the cache and publishes a registered event for the document
     */
    @RequestMapping(value = "/recache", method = RequestMethod.PUT, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<?> recache(@PathVariable("streamdocsId") PdfResource pdf) {
        // The cache is cleared before the event is published, so listeners reacting to REGISTERED
        // do not find stale cached data.
        clearCache(pdf);
        publisher.publishEvent(new SdResourceEvent(SdResourceEvent.Type.REGISTERED, pdf));
        return ResponseProvider.NO_CONTENT;
    }

    /**
     * POST alias of the PUT /recache endpoint with identical behaviour.
     */
    @RequestMapping(value = "/recache/put", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    @ResponseBody
    public ResponseEntity<?> putRecache(@PathVariable("streamdocsId") PdfResource pdf) {
        return recache(pdf);
    }
}
