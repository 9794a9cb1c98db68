// Stand-in for the public Korean road-name address search web service: searches the bundled file addresses.tsv.
package com.seldavex.common.util.address;

import com.seldavex.common.util.address.common.AddressException;
import com.seldavex.common.util.address.common.Addresses;
import com.seldavex.common.util.address.common.Addresses.Address;
import com.seldavex.common.util.address.common.DefaultAddressParam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keyword search over road-name addresses. Every blank-separated word of the keyword must occur in
 * the postal code, road address, lot-number address or building name; results are paged from 1.
 */
public class KoreanOfficialAddressFinder {

	private static final String DATA = "addresses.tsv";

	private final List<Address> all;

	private KoreanOfficialAddressFinder(List<Address> all) {
		this.all = all;
	}

	public static KoreanOfficialAddressFinder create() {
		List<Address> all = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				KoreanOfficialAddressFinder.class.getResourceAsStream(DATA), StandardCharsets.UTF_8))) {
			for (String line; null != (line = reader.readLine());) {
				if (line.isEmpty() || line.startsWith("#")) continue;
				String[] f = line.split("\t");
				all.add(new Address(f[0], f[1], f[2], f.length > 3 ? f[3] : ""));
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + DATA, e);
		}
		return new KoreanOfficialAddressFinder(all);
	}

	public Addresses find(DefaultAddressParam param) throws AddressException {
		String keyword = null == param.getKeyword() ? "" : param.getKeyword().trim();
		int page = null == param.getPage() ? 1 : param.getPage();
		int countPerPage = null == param.getCountPerPage() ? 10 : param.getCountPerPage();
		if (keyword.isEmpty()) throw new AddressException("Empty keyword.");
		if (page < 1 || countPerPage < 1) throw new AddressException("page and countPerPage must be 1 or more.");

		String[] words = keyword.toLowerCase(Locale.ROOT).split("\\s+");
		List<Address> matched = new ArrayList<>();
		for (Address a : all) {
			String text = String.join(" ", a.getZipCode(), a.getRoadAddress(), a.getJibunAddress(), a.getBuildingName())
					.toLowerCase(Locale.ROOT);
			boolean hit = true;
			for (String word : words) hit &= text.contains(word);
			if (hit) matched.add(a);
		}
		int from = (int) Math.min((long) (page - 1) * countPerPage, matched.size());
		int to = (int) Math.min((long) from + countPerPage, matched.size());
		return new Addresses(matched.size(), page, countPerPage, new ArrayList<>(matched.subList(from, to)));
	}
}
