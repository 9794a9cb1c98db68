/*
 * Confirms that the configured fallback font appears in the available-font JSON file. It reads
 * both the font name and the list path from StreamdocsSettings. It fails with SEVERE when either
 * is missing, and it parses the list only once both are present.
 */
package com.seldavex.pdf.sd.core.env.validator;

import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.seldavex.pdf.sd.env.EnvValidatable;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

class FallbackFontValidator implements EnvValidatable {
  @Override
  public Map.Entry<Level, Object> validate(Properties p) {
    String fallbackFont = StreamdocsSettings.fallbackFont();
    if (StringUtils.isEmpty(fallbackFont)) {
      return new AbstractMap.SimpleEntry<>(Level.SEVERE,
          "Fallback font[com.seldavex.pdf.lib.fallback.font] 정의되지 않음");
    }
    File file = new File(StreamdocsSettings.availableFontList());
    if (!file.isFile()) {
      return new AbstractMap.SimpleEntry<>(Level.SEVERE, "폰트목록 없음(pdfLib 경로확인) - " + file);
    }
    
    try {
      // Any exception while reading or walking the JSON, such as a fontList that is not an array
      // or an entry that is not an object, is reported as a malformed list.
      return isAvailableFont(file, fallbackFont) ? null :
          new AbstractMap.SimpleEntry<>(Level.SEVERE, "사용 불가능한 폰트 - " + fallbackFont);
    } catch (Exception e) {
      return new AbstractMap.SimpleEntry<>(Level.SEVERE, "올바르지 않은 폰트목록형식 - " + file + " - " + e);
    }
  }
  
  /**
   * Expects a root object such as {"fontList":[{"name":"Base"}]}, for which a fallback of "Base"
   * returns true. Entries without a name are skipped, and the comparison is exact and
   * case-sensitive.
   */
  private boolean isAvailableFont(File file, String fallbackFont) throws JsonSyntaxException, JsonIOException, IOException {
    JsonObject root = SdJsons.fromJson(file, JsonObject.class);
    JsonElement element;
    JsonElement fontList = root.get("fontList");
    if (null == fontList || fontList.isJsonNull()) return false;
    JsonArray fonts = fontList.getAsJsonArray();
    for (JsonElement jsonElement : fonts) {
      element = jsonElement.getAsJsonObject().get("name");
      if ((null != element) && (fallbackFont.equals(element.getAsString()))) {
        return true;
      }
    }
    return false;
  }
  @Override
  public String name() {
    return "Fallback font";
  }
  
  @Override
  public int priority() {
    return 0;
  }
}
