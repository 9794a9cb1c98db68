/*
 * Open-limit service that enforces nothing. Both generate methods store nothing, both
 * isOpenRestrict variants always return false, and getLimitInfo returns an empty map.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.pdf.sd.PdfResource;

import java.util.Collections;
import java.util.Map;

public class EmptyPdfOpenLimitService extends PdfOpenLimitService {

	@Override
	public void generatePdfOpenLimitInfo(PdfResource resource, String maxCount, String openedLifespan) {
	}

	@Override
	public void generatePdfOpenLimitInfo(PdfResource resource, Long maxCount, Long openedLifespan) {
	}

	@Override
	public boolean isOpenRestrict(PdfResource resource) {
		return false;
	}

	@Override
	public boolean isOpenRestrict(PdfResource resource, boolean encount) {
		return false;
	}

	@Override
	public Map<String, Object> getLimitInfo(PdfResource fetched) {
		// The map is immutable, so a caller that tries to add entries gets
		// UnsupportedOperationException.
		return Collections.emptyMap();
	}

}
