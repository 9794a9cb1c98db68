// Stand-in for the maker's common library: the keyword and paging of an address search.
package com.seldavex.common.util.address.common;

/**
 * Keyword search with paging; page starts at 1.
 */
public class DefaultAddressParam {

	private String keyword;
	private Integer countPerPage;
	private Integer page;

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public Integer getCountPerPage() {
		return countPerPage;
	}

	public void setCountPerPage(Integer countPerPage) {
		this.countPerPage = countPerPage;
	}

	public Integer getPage() {
		return page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}
}
