/*
 * Collects watermark definitions into a list that JAXB writes as repeated watermark elements, in
 * insertion order.
 */
package com.seldavex.pdf.sd.dap;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

class Watermarks  {

	public Watermarks() {
	}

	public static Watermarks create() {
		return new Watermarks();
	}

	private List<Watermark<?>> watermarks;

	@XmlElement(name = "watermark")
	public List<Watermark<?>> getWatermarks() {
		return watermarks;
	}

	public void setWatermarks(List<Watermark<?>> watermarks) {
		this.watermarks = watermarks;
	}

	/**
	 * The list is created on the first add, so getWatermarks returns null until then unless a list
	 * was set.
	 */
	public Watermarks watermark(Watermark<?> watermark) {
		if(null == this.watermarks) {
			this.watermarks = new LinkedList<Watermark<?>>();
		}
		this.watermarks.add(watermark);
		return this;
	}

}
