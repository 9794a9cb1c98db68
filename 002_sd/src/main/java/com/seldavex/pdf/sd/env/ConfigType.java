package com.seldavex.pdf.sd.env;

/**
 * Here defines the StreamDocs' server configuration types.
 *
 */
public enum ConfigType {

	server("S"), 
	/**
	 * Configuration of StreamDocs client
	 */
	client("C"),
	/**
	 * Configuration of StreamDocs module
	 */
	module("M"), 
	host("H");

	/**
	 * One-letter code used as the "setOn" condition when configs are queried, e.g. client is "C".
	 */
	String setOn;

	private ConfigType(String setOn) {
		this.setOn = setOn;
	}

	public String getSetOn() {
		return setOn;
	}
}
