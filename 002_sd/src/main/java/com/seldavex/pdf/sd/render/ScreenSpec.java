/*
 * Immutable screen description of pixel width, height and pixels per inch, with presets built
 * through the of factory; the static getPixelSize turns a ppi into millimetres per pixel.
 */
package com.seldavex.pdf.sd.render;

public class ScreenSpec {

    /**
     * Divides 25.4 mm per inch by ppi in double arithmetic: 72 gives about 0.353 mm, 445 about
     * 0.057 mm, and 0 gives Infinity rather than an exception.
     */
    public static double getPixelSize(final int ppi) {
        return 25.4 / ppi;
    }

    /**
     * Presets with _MOBILE keep the same pixel grid but a higher ppi, so getPixelSize reports a
     * smaller physical pixel for them.
     */
    public static final ScreenSpec HD = ScreenSpec.of(1280, 720, 72);
    public static final ScreenSpec HD_MOBILE = ScreenSpec.of(1280, 720, 445);
    public static final ScreenSpec FULL_HD = ScreenSpec.of(1920, 1080, 72);
    public static final ScreenSpec FULL_HD_MOBILE = ScreenSpec.of(1920, 1080, 445);
    public static final ScreenSpec WUXGA = ScreenSpec.of(1920, 1200, 72);
    public static final ScreenSpec QHD = ScreenSpec.of(2560, 1440, 72);
    public static final ScreenSpec QHD_MOBILE = ScreenSpec.of(2560, 1440, 534);
    public static final ScreenSpec ULTRA_HD = ScreenSpec.of(3840, 2160, 72);
    public static final ScreenSpec ULTRA_HD_MOBILE = ScreenSpec.of(3840, 2160, 807);
    public static final ScreenSpec EIGHT_K = ScreenSpec.of(7680, 4320, 72);

    private final int pixelWidth;
    private final int pixelHeight;
    /**
     * pixel per inch
     */
    private final int ppi;

    private ScreenSpec(final int pixelWidth, final int pixelHeight, final int ppi) {
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        this.ppi = ppi;
    }

    public static ScreenSpec of(final int pixelWidth, final int pixelHeight, final int ppi) {
        return new ScreenSpec(pixelWidth, pixelHeight, ppi);
    }

    public int getPixelWidth() {
        return pixelWidth;
    }

    public int getPixelHeight() {
        return pixelHeight;
    }

    public int getPpi() {
        return ppi;
    }
}
