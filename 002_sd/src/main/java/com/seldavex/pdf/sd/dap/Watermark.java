/*
 * Holds the attributes shared by watermark definitions and exposes each through a getter annotated
 * for JAXB, so a marshalled watermark becomes one XML element carrying them as attributes. Each
 * setter stores its value and returns the instance cast to T, which lets calls chain and still
 * yield the subclass type.
 */
package com.seldavex.pdf.sd.dap;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * T must be the subclass itself, as in WatermarkImage extends Watermark<WatermarkImage>. With any
 * other T, the unchecked cast in each setter fails with ClassCastException where the result is
 * assigned.
 */
class Watermark<T> {

	String type;
	int align;
	int opacity;
	int x;
	int y;
	int rotate;
	int color;
	boolean allowView;
	boolean allowPrint;
	String range;
	int scale;

	@XmlAttribute(name = "type")
	public String getType() {
		return this.type;
	}

	@SuppressWarnings("unchecked")
	public T type(String type) {
		this.type = type;
		return (T) this;
	}

	@XmlAttribute(name = "align")
	public int getAlign() {
		return this.align;
	}

	@SuppressWarnings("unchecked")
	public T align(int align) {
		this.align = align;
		return (T) this;
	}

	@XmlAttribute(name = "opacity")
	public int getOpacity() {
		return this.opacity;
	}

	@SuppressWarnings("unchecked")
	public T opacity(int opacity) {
		this.opacity = opacity;
		return (T) this;
	}

	/**
	 * Without a name, JAXB derives the attribute name from the property, here x. The same holds
	 * for y, rotate, color, range and scale.
	 */
	@XmlAttribute
	public int getX() {
		return x;
	}

	@SuppressWarnings("unchecked")
	public T x(int x) {
		this.x = x;
		return (T) this;
	}

	@XmlAttribute
	public int getY() {
		return y;
	}

	@SuppressWarnings("unchecked")
	public T y(int y) {
		this.y = y;
		return (T) this;
	}

	@XmlAttribute
	public int getRotate() {
		return rotate;
	}

	@SuppressWarnings("unchecked")
	public T rotate(int rotate) {
		this.rotate = rotate;
		return (T) this;
	}

	@XmlAttribute
	public int getColor() {
		return color;
	}

	@SuppressWarnings("unchecked")
	public T color(int color) {
		this.color = color;
		return (T) this;
	}

	@XmlAttribute(name = "allow-view")
	public boolean isAllowView() {
		return allowView;
	}

	@SuppressWarnings("unchecked")
	public T allowView(boolean allowView) {
		this.allowView = allowView;
		return (T) this;
	}

	@XmlAttribute(name = "allow-print")
	public boolean isAllowPrint() {
		return allowPrint;
	}

	@SuppressWarnings("unchecked")
	public T allowPrint(boolean allowPrint) {
		this.allowPrint = allowPrint;
		return (T) this;
	}

	@XmlAttribute
	public String getRange() {
		return range;
	}

	@SuppressWarnings("unchecked")
	public T range(String range) {
		this.range = range;
		return (T) this;
	}

	@XmlAttribute
	public int getScale() {
		return scale;
	}

	@SuppressWarnings("unchecked")
	public T scale(int scale) {
		this.scale = scale;
		return (T) this;
	}

}
