/*
 * Mutable set of rendering options for one request, with fluent setters that return this so calls
 * can be chained. Most values stay strings because RenderingService passes them straight to the
 * rendering context: page becomes the PdfioRange, resolution and jpegQuality go into the render
 * option, with quality sent only for jpg or jpeg formats. A null imageFormat falls back to the
 * configured rendering format, and printMode adds a "print" sub path and option.
 */
package com.seldavex.pdf.sd.render;

public class RenderingParam {

	private String jpegQuality;
	/**
	 * Defaults to the string "false", so annotations are not rendered unless a caller sets another
	 * value.
	 */
	private String renderAnnots = Boolean.FALSE.toString();
	private String resolution;
	private String page;

	private String imageFormat;
	private String dejavu;

	@Deprecated
	private String increasePrint;
	
	private boolean printMode;

	public String getJpegQuality() {
		return jpegQuality;
	}

	public RenderingParam setJpegQuality(String jpegQuality) {
		this.jpegQuality = jpegQuality;
		return this;
	}

	public String getRenderAnnots() {
		return renderAnnots;
	}

	public RenderingParam setRenderAnnots(String renderAnnots) {
		this.renderAnnots = renderAnnots;
		return this;
	}

	public String getResolution() {
		return resolution;
	}

	/**
	 * Stores the decimal text of the value; a null Long throws NullPointerException on the
	 * toString call.
	 */
	public RenderingParam setResolution(Long resolution) {
		return setResolution(resolution.toString());
	}

	public RenderingParam setResolution(String resolution) {
		this.resolution = resolution;
		return this;
	}

	public String getPage() {
		return page;
	}

	public RenderingParam setPage(String page) {
		this.page = page;
		return this;
	}

	public RenderingParam setImageFormat(String imageFormat) {
		this.imageFormat = imageFormat;
		return this;
	}

	public String getImageFormat() {
		return imageFormat;
	}

	public RenderingParam setDejavu(String dejavu) {
		this.dejavu = dejavu;
		return this;
	}

	public String getDejavu() {
		return dejavu;
	}
	
	public String getIncreasePrint() {
		return increasePrint;
	}

	@Deprecated
	public RenderingParam setIncreasePrint(String increasePrint) {
		this.increasePrint = increasePrint;
		return this;
	}

	public RenderingParam setPrintMode(boolean printMode) {
		this.printMode = printMode;
		return this;
	}
	
	public boolean isPrintMode() {
		return printMode;
	}

}
