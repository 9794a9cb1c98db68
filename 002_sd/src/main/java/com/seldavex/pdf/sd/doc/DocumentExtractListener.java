/*
 * Rewrites the JSON produced for a PDF before it is returned. The info object gets CreationDate
 * and ModDate shortened to a 14-digit timestamp, plus FileName and FileSize entries. Each
 * page-description entry whose resourceDocName is ERROR gets the text File not found instead.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.PdfioOutputJsonModifyListener;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;

import org.springframework.stereotype.Component;

@Component
class DocumentExtractListener extends PdfioOutputJsonModifyListener {

    /**
     * Drops the two-character prefix and keeps the next 14 characters, so D:20170207221049+09'00'
     * becomes 20170207221049 and the time zone part is discarded. Input shorter than 17 characters
     * is rejected.
     */
    static String formatPdfDateToYmdhms(String pdfDate) throws ParseException {
        if (pdfDate == null)
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("pdfDate should not be null");
        if (pdfDate.length() < 17)
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("invalid pdfDate format : " + pdfDate);

        // D:20170207221049+09'00'

        return pdfDate.substring(2, 16);
    }

    @Override
    protected void modify(PdfResource pdf, JsonElement json) throws Exception {
        info(pdf, json.getAsJsonObject().getAsJsonObject("info"));
        pageDescription(pdf, json.getAsJsonObject().get("page-description"));
    }

    private void pageDescription(PdfResource pdf, JsonElement pd) {
        // A missing, null or non-array page-description leaves the JSON unchanged.
        if (null == pd || pd.isJsonNull() || !pd.isJsonArray()) return;
        JsonArray jsonArray = pd.getAsJsonArray();
        for (JsonElement e : jsonArray) {
            JsonObject n = e.getAsJsonObject();
            JsonElement resourceDocName = n.get("resourceDocName");
            if (null != resourceDocName && !resourceDocName.isJsonNull() && "ERROR".equals(resourceDocName.getAsString()))
                n.addProperty("resourceDocName", "File not found");
        }
    }

    private void info(PdfResource pdf, JsonObject info) throws ParseException {
        formatDateValues(info);
        info.addProperty("FileName", pdf.getGivenName());
        // The size is stored as a decimal string, not as a JSON number.
        info.addProperty("FileSize", String.valueOf(pdf.resource().length()));
    }

    private void formatDateValues(JsonObject info) throws ParseException {
        format(info, "CreationDate");
        format(info, "ModDate");
    }

    private void format(JsonObject info, final String dateKey) throws ParseException {
        JsonElement e = info.get(dateKey);
        if (null == e || e.isJsonNull()) {
            return;
        }
        String dateValue = e.getAsString();
        // Unlike formatPdfDateToYmdhms, this leaves a short or missing value as it is rather than
        // raising an error, so an odd date does not fail the whole extract.
        if (dateValue == null || dateValue.length() < 17) {
            return;
        }
        dateValue = formatPdfDateToYmdhms(dateValue);
        info.addProperty(dateKey, dateValue);
    }
}
