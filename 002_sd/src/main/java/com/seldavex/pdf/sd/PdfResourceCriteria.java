package com.seldavex.pdf.sd;

import com.seldavex.common.util.Is;
import com.seldavex.pdf.sd.common.CommonCriteria;

/**
 * Document search filters: a text matched in document and owner names, the deleted state, and
 * whether per-document statistics are summed in.
 */
public class PdfResourceCriteria extends CommonCriteria<PdfResourceCriteria> {

	private String search;

	private Boolean deleted;

	private boolean includeStatistics;

	/**
	 * Falls back to ordering by createdAt when the superclass constructor leaves orderBy empty.
	 */
	public PdfResourceCriteria() {
		if (Is.empty(getOrderBy())) {
			setOrderBy("createdAt");
		}
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isIncludeStatistics() {
		return includeStatistics;
	}

	public void setIncludeStatistics(boolean includeStatistics) {
		this.includeStatistics = includeStatistics;
	}
}
