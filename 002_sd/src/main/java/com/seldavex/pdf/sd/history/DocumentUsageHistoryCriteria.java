/*
 * Search criteria for usage history. It adds a free-text term and a set of actions to the fields
 * inherited from the common criteria, such as the sort order.
 */
package com.seldavex.pdf.sd.history;

import com.seldavex.pdf.sd.common.CommonCriteria;

public class DocumentUsageHistoryCriteria extends CommonCriteria<DocumentUsageHistoryCriteria> {

	String search;
	/**
	 * Null or empty means no action filter; with several, a record matches any one of them.
	 */
	DocumentUsageAction[] actions;

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public DocumentUsageAction[] getActions() {
		return actions;
	}

	public void setActions(DocumentUsageAction[] actions) {
		this.actions = actions;
	}

}
