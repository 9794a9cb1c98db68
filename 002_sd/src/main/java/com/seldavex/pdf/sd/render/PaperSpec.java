/*
 * Registry of ISO 216 and ISO 269 paper sizes (A, B and C series), with width and height in
 * millimetres, looked up by a name such as "A4". Each constant is created through of(), which
 * stores it in a shared static map keyed by the format name, so that getSpec can find it later.
 * RenderingService looks up the configured default paper this way to compute a print zoom.
 * Instances are immutable, and of() keeps a single instance per name.
 */
package com.seldavex.pdf.sd.render;

import java.util.HashMap;
import java.util.Map;

public class PaperSpec {

	/**
	 * Must stay declared before the constants: static initializers run in textual order, and of()
	 * would otherwise meet a null map while creating A0.
	 */
	private static final Map<String, PaperSpec> paperSpecs = new HashMap<>();

	/**
	 * Returns null for a name that was never registered; lookups are case-sensitive because the
	 * map is a plain HashMap keyed by string.
	 */
	public static final PaperSpec getSpec(String specName) {
		return paperSpecs.get(specName);
	}

	public static final PaperSpec A0 = of("A0", 841, 1189);
	public static final PaperSpec A1 = of("A1", 594, 841);
	public static final PaperSpec A2 = of("A2", 420, 594);
	public static final PaperSpec A3 = of("A3", 297, 420);
	public static final PaperSpec A4 = of("A4", 210, 297);
	public static final PaperSpec A5 = of("A5", 148, 210);
	public static final PaperSpec A6 = of("A6", 105, 148);
	public static final PaperSpec A7 = of("A7", 74, 105);
	public static final PaperSpec A8 = of("A8", 52, 74);
	public static final PaperSpec A9 = of("A9", 37, 52);
	public static final PaperSpec A10 = of("A10", 26, 37);

	public static final PaperSpec B0 = of("B0", 1000, 1414);
	public static final PaperSpec B1 = of("B1", 707, 1000);
	public static final PaperSpec B2 = of("B2", 500, 707);
	public static final PaperSpec B3 = of("B3", 353, 500);
	public static final PaperSpec B4 = of("B4", 250, 353);
	public static final PaperSpec B5 = of("B5", 176, 250);
	public static final PaperSpec B6 = of("B6", 125, 176);
	public static final PaperSpec B7 = of("B7", 88, 125);
	public static final PaperSpec B8 = of("B8", 62, 88);
	public static final PaperSpec B9 = of("B9", 44, 62);
	public static final PaperSpec B10 = of("B10", 31, 44);

	public static final PaperSpec C0 = of("C0", 917, 1297);
	public static final PaperSpec C1 = of("C1", 648, 917);
	public static final PaperSpec C2 = of("C2", 458, 648);
	public static final PaperSpec C3 = of("C3", 324, 458);
	public static final PaperSpec C4 = of("C4", 229, 324);
	public static final PaperSpec C5 = of("C5", 162, 229);
	public static final PaperSpec C6 = of("C6", 114, 162);
	public static final PaperSpec C7 = of("C7", 81, 114);
	public static final PaperSpec C8 = of("C8", 57, 81);
	public static final PaperSpec C9 = of("C9", 40, 57);
	public static final PaperSpec C10 = of("C10", 28, 40);

	private final int width;
	private final int height;

	private PaperSpec(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * A name that is already registered returns the existing instance and ignores the width and
	 * height passed in, so of("A4", 1, 1) still yields 210 by 297.
	 */
	public static PaperSpec of(String format, int width, int height) {
		PaperSpec spec = getSpec(format);
		if (null != spec)
			return spec;

		spec = new PaperSpec(width, height);
		paperSpecs.put(format, spec);
		return spec;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

}
