/*
 * Two watermark kinds, whose toString returns the lowercase names "screen" and "file".
 */
package com.seldavex.pdf.sd.watermark;

public enum WatermarkType {
	SCREEN("screen"), FILE("file");

	String columnName;
	WatermarkType(String columnName){
		this.columnName = columnName;
	}
	@Override public String toString() {
		return columnName;
	}
}
