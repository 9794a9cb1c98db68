package com.seldavex.pdf.sd.render;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BaseResolutionTest {
	@Test
	public void fitsThe72PpiScreenAt96Ppi() {
		// 1080 pixels at 72 ppi are 1440 at 96 ppi; the portrait width is that over the square root of 2.
		assertEquals(1440, BaseResolution.FULL_HD_PORTRAIT.getFittedPixelHeight(), 0.001);
		assertEquals((long) (1440 / Math.sqrt(2) * 1440), BaseResolution.DEFAULT_RESOLUTION.getFittedPixelArea());
	}
}
