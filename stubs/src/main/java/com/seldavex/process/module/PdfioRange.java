// Stand-in for the PDF engine maker's process library.
package com.seldavex.process.module;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pages of a document, 0-based: "all" or items "N" / "N-M" (inclusive, M &lt; N counts down) joined by ','.
 * toString() is the canonical form (no blanks, no leading zeros, "N-N" as "N", "all" lower case), used in
 * file names on both sides of the engine.
 */
public final class PdfioRange {

	public static final PdfioRange ALL = new PdfioRange("all");

	private static final Pattern ITEM = Pattern.compile("\\s*(\\d+)\\s*(?:-\\s*(\\d+)\\s*)?");

	/** Pairs of first and last page; null for all pages. */
	private final int[] items;

	private final String value;

	public PdfioRange(String range) {
		if (null == range || range.trim().isEmpty()) {
			throw new IllegalArgumentException("Empty page range.");
		}
		if ("all".equalsIgnoreCase(range.trim())) {
			items = null;
			value = "all";
			return;
		}
		String[] parts = range.split(",", -1);
		items = new int[parts.length * 2];
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			Matcher m = ITEM.matcher(parts[i]);
			if (!m.matches()) {
				throw new IllegalArgumentException("Invalid page range: " + range);
			}
			int first = Integer.parseInt(m.group(1));
			int last = null == m.group(2) ? first : Integer.parseInt(m.group(2));
			items[2 * i] = first;
			items[2 * i + 1] = last;
			b.append(i == 0 ? "" : ",").append(first).append(first == last ? "" : "-" + last);
		}
		value = b.toString();
	}

	public static PdfioRange create(String range) {
		return new PdfioRange(range);
	}

	/** True if the range is one page. */
	public boolean isSinglePage() {
		return null != items && items.length == 2 && items[0] == items[1];
	}

	/**
	 * The page indices in range order for a document of pageCount pages. Pages past the end are dropped,
	 * except that a single page past the end is an error.
	 */
	public int[] pages(int pageCount) {
		if (isSinglePage() && items[0] >= pageCount) {
			throw new IllegalArgumentException("Page " + items[0] + " out of range, page count " + pageCount);
		}
		List<Integer> pages = new ArrayList<Integer>();
		for (int i = 0; null == items && i < pageCount; i++) {
			pages.add(i);
		}
		for (int i = 0; null != items && i < items.length; i += 2) {
			int first = items[i], last = items[i + 1];
			if (first <= last) {
				for (int p = first; p <= Math.min(last, pageCount - 1); p++) {
					pages.add(p);
				}
			} else {
				for (int p = Math.min(first, pageCount - 1); p >= last; p--) {
					pages.add(p);
				}
			}
		}
		return pages.stream().mapToInt(Integer::intValue).toArray();
	}

	@Override
	public String toString() {
		return value;
	}
}
