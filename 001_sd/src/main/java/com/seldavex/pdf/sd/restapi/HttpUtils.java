package com.seldavex.pdf.sd.restapi;

import com.seldavex.pdf.sd.core.util.Browsers;

import javax.servlet.http.HttpServletRequest;

public final class HttpUtils {

	private HttpUtils() {
	}

	/**
	 * The originating client of X-Forwarded-For (its first entry), else the remote address.
	 */
	public static String parseProperClientIp(HttpServletRequest req) {
		String ip = req.getHeader("X-Forwarded-For");
		return ip == null ? req.getRemoteAddr() : ip.split(",")[0].trim();
	}

	public static String userAgent(HttpServletRequest req) {
		return req.getHeader("User-Agent");
	}

	public static boolean isIe(HttpServletRequest req) {
		String userAgent = userAgent(req);
		return userAgent != null && Browsers.isIE(userAgent);
	}

	/**
	 * A download made for printing, marked with the same increasePrint=true parameter that the
	 * rendering URLs carry.
	 */
	public static boolean isPrintingRequest(HttpServletRequest req) {
		return Boolean.parseBoolean(req.getParameter("increasePrint"));
	}
}
