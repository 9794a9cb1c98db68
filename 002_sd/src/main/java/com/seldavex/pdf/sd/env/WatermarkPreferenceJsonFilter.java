/*
 * Jackson property filter that leaves out the enabled field when a WatermarkPreference has type
 * SCREEN. Every other field and every other object is written normally.
 */
package com.seldavex.pdf.sd.env;

import com.seldavex.pdf.sd.watermark.WatermarkType;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;

public class WatermarkPreferenceJsonFilter extends SimpleBeanPropertyFilter {
    @Override
    public void serializeAsField(Object pojo, JsonGenerator jgen, SerializerProvider provider, PropertyWriter writer)
            throws Exception {

        if (pojo instanceof WatermarkPreference) {
            WatermarkPreference preference = (WatermarkPreference) pojo;

            // Returning without calling super skips the field entirely, so the JSON has no enabled
            // key rather than a null one.
            if (writer.getName().equals("enabled") && preference.getType() == WatermarkType.SCREEN) {
                return;
            } else {
                super.serializeAsField(pojo, jgen, provider, writer);
            }
        }
        else {
            super.serializeAsField(pojo, jgen, provider, writer);
        }
    }
}
