/*
 * Describes a base rendering size as a ScreenSpec plus an orientation flag, and derives the pixel
 * width and height of a page whose sides have the ratio sqrt(2), fitted to that screen. In
 * landscape the screen's width is kept and the height is width / sqrt(2). In portrait the screen's
 * height is kept and the width is height / sqrt(2). Results are rescaled from the screen's ppi to
 * a requested ppi, 96 by default, and the area at 96 ppi is computed once in the constructor.
 */
package com.seldavex.pdf.sd.render;

public class BaseResolution {

	public static final BaseResolution HD_LANDSCAPE = new BaseResolution(ScreenSpec.HD);
	public static final BaseResolution HD_PORTRAIT = new BaseResolution(ScreenSpec.HD, true);
	public static final BaseResolution FULL_HD_LANDSCAPE = new BaseResolution(ScreenSpec.FULL_HD);
	public static final BaseResolution FULL_HD_PORTRAIT = new BaseResolution(ScreenSpec.FULL_HD, true);
	public static final BaseResolution ULTRA_HD_LANDSCAPE = new BaseResolution(ScreenSpec.ULTRA_HD);
	public static final BaseResolution ULTRA_HD_PORTRAIT = new BaseResolution(ScreenSpec.ULTRA_HD, true);
	public static final BaseResolution EIGHT_K_LANDSCAPE = new BaseResolution(ScreenSpec.EIGHT_K);
	public static final BaseResolution EIGHT_K_PORTRAIT = new BaseResolution(ScreenSpec.EIGHT_K, true);
	
	/**
	 * Built from the same spec and orientation as the EIGHT_K constants, so their sizes and areas
	 * equal those, though they are separate instances.
	 */
	public static final BaseResolution EIGHT_K_LANDSCAPE_A0 = new BaseResolution(ScreenSpec.EIGHT_K);
	public static final BaseResolution EIGHT_K_PORTRAIT_A0 = new BaseResolution(ScreenSpec.EIGHT_K, true);

	/**
	 * Same instance as FULL_HD_PORTRAIT; RenderingService's reflection lookup also finds it under
	 * the name DEFAULT_RESOLUTION.
	 */
	public static final BaseResolution DEFAULT_RESOLUTION = FULL_HD_PORTRAIT;

	private final boolean verticalFit;
	private final ScreenSpec screenSpec;
	private final long fittedPixelArea;

	private BaseResolution(ScreenSpec screenSpec) {
		this(screenSpec, false);
	}

	private BaseResolution(ScreenSpec screenSpec, boolean verticalFit) {
		this.screenSpec = screenSpec;
		this.verticalFit = verticalFit;
		// Both getters run at 96 ppi here and the product is truncated to long; it depends on
		// screenSpec and verticalFit already being assigned above.
		this.fittedPixelArea = (long) (getFittedPixelWidth() * getFittedPixelHeight());
	}

	public double getFittedPixelWidth(int ppi) {
		double w;
		if (verticalFit) {
			w = screenSpec.getPixelHeight() / Math.sqrt(2);
		} else {
			w = screenSpec.getPixelWidth();
		}
		// Rescales to the requested density: a ppi equal to the spec's own ppi returns the raw
		// fitted width, and twice that ppi doubles it.
		return w * ppi / screenSpec.getPpi();
	}

	public double getFittedPixelWidth() {
		return getFittedPixelWidth(96);
	}

	public double getFittedPixelHeight(int ppi) {
		double h;
		if (verticalFit) {
			h = screenSpec.getPixelHeight();
		} else {
			h = screenSpec.getPixelWidth() / Math.sqrt(2);
		}
		return h * ppi / screenSpec.getPpi();
	}

	public double getFittedPixelHeight() {
		return getFittedPixelHeight(96);
	}

	/**
	 * Getter of {@link #fittedPixelArea}
	 */
	public long getFittedPixelArea() {
		return fittedPixelArea;
	}

}
