/*
 * Fluent bean for one watermark setting: its type, an enabled flag and a JSON string value that
 * defaults to []. Jackson writes it through the filter named in @JsonFilter, and
 * WatermarkPreferenceJsonFilter handles WatermarkPreference objects.
 */
package com.seldavex.pdf.sd.env;

import com.seldavex.common.util.Is;
import com.seldavex.pdf.sd.watermark.WatermarkType;
import com.fasterxml.jackson.annotation.JsonFilter;

import java.util.Map;
import java.util.TreeMap;

@JsonFilter("watermarkPreferenceJsonFilter")
public class WatermarkPreference {
    private WatermarkType type;
    private Boolean enabled = false;
    private String value = "[]";

    public static WatermarkPreference create() {
        return new WatermarkPreference();
    }

    public WatermarkType getType() {
        return type;
    }

    public WatermarkPreference setType(WatermarkType type) {
        this.type = type;
        return this;
    }

    public String getValue() {
        return value;
    }

    public WatermarkPreference setValue(String value) {
        this.value = value;
        return this;
    }

    public Boolean isEnabled() {
        // enabled can be set to null, and it then reads as false.
        if (enabled == null) {
            return false;
        }
        return enabled;
    }

    public WatermarkPreference setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @Deprecated
    public Map<String, Object> toMapForOpen() {
        Map<String, Object> map = new TreeMap<>();
        // Puts the raw field, so a null enabled stays null here, unlike isEnabled; a value that
        // Is.notEmpty rejects becomes an empty string, and a null type is left out.
        map.put("enabled", enabled);
        map.put("json", Is.notEmpty(value) ? value : "");
        if(type != null) {
            map.put("type", type);
        }
        return map;
    }

}
