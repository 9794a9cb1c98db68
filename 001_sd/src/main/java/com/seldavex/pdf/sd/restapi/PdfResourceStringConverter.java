/*
 * Turns a PDF resource into JSON for the REST API: mapOf copies selected properties into a sorted
 * map, convertEach adds a view link and drops keys named by a configured bean, and convert
 * serializes the result with Gson; map stops after the mapOf step.
 */
package com.seldavex.pdf.sd.restapi;

import com.seldavex.common.lang.Beans;
import com.seldavex.common.lang.Mappable;
import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@Component
public class PdfResourceStringConverter implements Mappable<PdfResource, Map<String, Object>> {

  private final Gson gson = SdJsons.ISO_GSON;

  public String convert(final PdfResource resource) {
    Map<String, Object> map = convertEach(resource);
    try {
      return gson.toJson(map);
    } finally {
      // The map is built fresh for each call, so clearing it after serializing drops its
      // references without affecting the returned string.
      map.clear();
    }
  }

  /**
   * PdfResource 같은 특정 객체 타입에 대한 Map의 구조와 변환에 대한 기능을 담당함.
   */
  protected Map<String, Object> convertEach(final PdfResource resource) {
    List<String> transientList = Beans.bean("pdfResourceTransientList");
    Map<String, Object> map = mapOf(resource);
    // Built from the current request's context path, so a request must be bound to the thread;
    // with context path /app and id abc the link ends in /app/view/sd;streamdocsId=abc.
    map.put("alink", ServletUriComponentsBuilder.fromCurrentContextPath().path("/view/sd;streamdocsId={id}").build()
        .expand(resource.getAppropriateId()).toUriString());
    // Removal runs after the link is added, so the transient list can also drop alink.
    for (String key : transientList) {
      map.remove(key);
    }
    return map;
  }

  private Map<String, Object> mapOf(PdfResource resource) {
    // A TreeMap keeps keys sorted, so the JSON fields come out in alphabetical order.
    Map<String, Object> map = new TreeMap<>();
    if (StreamdocsSettings.useSecureId()) {
      map.put("secureId", resource.getAppropriateId());
    }
    map.put("streamdocsId", resource.getAppropriateId());
    map.put("createdAt", resource.getCreatedAt());
    map.put("updatedAt", resource.getUpdatedAt());
    map.put("givenName", resource.getGivenName());
    map.put("category", resource.getCategory());
    File rawResource = resource.resource();
    map.put("fileSize", rawResource.length());
    map.put("description", resource.getDescription());
    map.put("docName", resource.getReplacedDocName());
    map.put("deleted", resource.isDeleted());
    map.put("type", resource.getType());
    map.put("originExists", resource.getOriginResource().exists());
    map.put("crypted", resource.getCrypted());
    map.put("hasPassword", !StringUtils.isBlank(resource.getDocPassword()));
    return map;
  }

  @Override
  public Map<String, Object> map(PdfResource input) {
    return mapOf(input);
  }

}
