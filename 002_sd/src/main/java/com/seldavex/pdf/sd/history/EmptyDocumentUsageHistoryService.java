/*
 * Turns usage history off: each of the five overrides skips storage and queries, returning
 * nothing, null, an empty list or an empty map.
 */
package com.seldavex.pdf.sd.history;

import com.seldavex.pdf.sd.PdfResource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EmptyDocumentUsageHistoryService extends DocumentUsageHistoryService {
	
	@Override
	public DocumentUsageHistory create(DocumentUsageHistory documentHistory) {
		// Returns null, where the parent returns the stored record.
		return null;
	}

	@Override
	public void create(PdfResource resource, DocumentUsageAction action, String ipAddress, String userAgent) {}

	@Override
	public List<DocumentUsageHistory> fetchByPdfResourceIdOrderedByCreatedAt(String pdfResourceId) {
		return Collections.emptyList();
	}

	@Override
	public void delete(DocumentUsageHistory documentHistory) {
	}

	@Override
    public Map<String, Object> search(DocumentUsageHistoryCriteria criteria) {
        return Collections.emptyMap();
    }
}
