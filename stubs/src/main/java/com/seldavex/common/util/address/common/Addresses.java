// Stand-in for the maker's common library: a page of address search results.
package com.seldavex.common.util.address.common;

import java.util.List;

/**
 * One page of a search: the total number of matches, the page (from 1), its size and its entries.
 */
public class Addresses {

	private final int totalCount;
	private final int page;
	private final int countPerPage;
	private final List<Address> addresses;

	public Addresses(int totalCount, int page, int countPerPage, List<Address> addresses) {
		this.totalCount = totalCount;
		this.page = page;
		this.countPerPage = countPerPage;
		this.addresses = addresses;
	}

	/** A road-name address with its lot-number (jibun) form, postal code and building name. */
	public static class Address {
		private final String zipCode;
		private final String roadAddress;
		private final String jibunAddress;
		private final String buildingName;

		public Address(String zipCode, String roadAddress, String jibunAddress, String buildingName) {
			this.zipCode = zipCode;
			this.roadAddress = roadAddress;
			this.jibunAddress = jibunAddress;
			this.buildingName = buildingName;
		}

		public String getZipCode() {
			return zipCode;
		}

		public String getRoadAddress() {
			return roadAddress;
		}

		public String getJibunAddress() {
			return jibunAddress;
		}

		public String getBuildingName() {
			return buildingName;
		}
	}
}
