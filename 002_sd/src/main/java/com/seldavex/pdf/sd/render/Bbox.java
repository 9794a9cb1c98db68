/*
 * Mutable page bounding-box width and height that RenderingService fills with Gson from each
 * page's "bbox" JSON object, matched by the field names w and h.
 */
package com.seldavex.pdf.sd.render;

public class Bbox {

	double w;
	double h;

	public double getW() {
		return w;
	}

	public Bbox setW(double w) {
		this.w = w;
		return this;
	}

	public double getH() {
		return h;
	}

	public Bbox setH(double h) {
		this.h = h;
		return this;
	}

}
