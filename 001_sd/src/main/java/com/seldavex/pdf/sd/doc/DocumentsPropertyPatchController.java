/*
 * Updates a single stored property of a numbered document, chosen by the last path segment. At
 * startup, a fixed table maps four property names to handlers. Each handler forwards the document
 * id and the parsed JSON body to a matching persistence-service update. The PATCH route looks up
 * the handler and fails with an invalid-argument error listing the supported names when none
 * matches. On success it returns 200 with an empty body, and the POST .../patch route runs the
 * same logic.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.pdf.sd.core.PersistenceService;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
class DocumentsPropertyPatchController {
    private final Gson isoGson = SdJsons.ISO_GSON;
    /**
     * Insertion order is kept, so the supported names appear in registration order in the error
     * snapshot.
     */
    private final Map<String, PropertyPatchable> patchers = new LinkedHashMap<>();
    @Autowired
    private PersistenceService persistenceService;

    /**
     * Runs after injection; the table is filled once here and only read afterwards by the request
     * handlers.
     */
    @PostConstruct
    void build() {
        patchers.put("authorize", new PropertyPatchable() {
            @Override
            public void patch(String streamdocsId, Map<String, ?> body) {
                persistenceService.updatePdfAuth(streamdocsId, body);
            }
        });
        patchers.put("lifespan", new PropertyPatchable() {
            @Override
            public void patch(String streamdocsId, Map<String, ?> body) {
                persistenceService.updateLifespan(streamdocsId, body);
            }
        });
        patchers.put("docname", new PropertyPatchable() {
            @Override
            public void patch(String streamdocsId, Map<String, ?> body) {
                persistenceService.updateDocName(streamdocsId, body);
            }
        });
        patchers.put("description", new PropertyPatchable() {
            @Override
            public void patch(String streamdocsId, Map<String, ?> body) {
                persistenceService.updateDescription(streamdocsId, body);
            }
        });
    }
    
    /**
     * The digit-only pattern means ids containing any other character never reach this handler.
     */
    @RequestMapping(value = "/v4/documents/{streamdocsId:[0-9]+}/{propertyName}", method = RequestMethod.PATCH)
    @ResponseBody ResponseEntity<String> patchProperty(@PathVariable("streamdocsId") String streamdocsId, @PathVariable("propertyName") String propertyName,  @RequestBody String body) {
        PropertyPatchable patchable = patchers.get(propertyName);
        if(null == patchable) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("undefined property[%s]", propertyName).snapshot("supports", patchers.keySet());
        }
        // The body is parsed into an untyped map, so Gson yields its default types, for instance
        // JSON numbers as Double.
        Map<String, ?> params = isoGson.fromJson(body, Map.class);
        patchable.patch(streamdocsId, params);
        return new ResponseEntity<String>(HttpStatus.OK);
    }

    /**
     * Calls patchProperty directly, so its lookup, error and status rules apply unchanged.
     */
    @RequestMapping(value = "/v4/documents/{streamdocsId:[0-9]+}/{propertyName}/patch", method = RequestMethod.POST)
    @ResponseBody ResponseEntity<String> alterPatchProperty(@PathVariable("streamdocsId") String streamdocsId, @PathVariable("propertyName") String propertyName,  @RequestBody String body) {
        return patchProperty(streamdocsId, propertyName, body);
    }

    interface PropertyPatchable {
        void patch(String streamdocsId, Map<String, ?> body);
    }
}
