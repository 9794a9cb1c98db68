/*
 * Maps an HTTP User-Agent value to a Browser constant by running a fixed, ordered list of
 * substring tests and taking the first that matches. detect walks the list that browsers() builds
 * once and then shares as an unmodifiable list. Each entry wraps one of the is* predicates and
 * returns null when it does not match. Order matters because one value can hold several markers,
 * and when no test matches the result is Browser.OTHER.
 */
package com.seldavex.pdf.sd.core.util;

import com.seldavex.common.lang.Mappable;
import com.seldavex.common.net.http.Browser;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class Browsers {
	
	private static List<Mappable<String,Browser>> browserMappers;
	
	private Browsers() {
	}
	
	public static Browser detect(String userAgentValue) {
		// A null header becomes empty so the contains calls below don't throw; the empty string
		// matches no test and yields OTHER.
		if(null == userAgentValue) {
			userAgentValue = "";
		}
		for(Mappable<String,Browser> browserMapper : browsers()) {
			Browser browser = browserMapper.map(userAgentValue);
			if(null != browser) {
				return browser;
			}
		}
		return Browser.OTHER;
	}

	/**
	 * The list is built lazily under the class lock, with a recheck inside, so concurrent first
	 * callers build it only once.
	 */
	private static List<Mappable<String,Browser>> browsers() {
		List<Mappable<String,Browser>> browsers = null;
		if(null != (browsers = browserMappers)){
			return browsers;
		}
		synchronized(Browsers.class) {
			if(null != (browsers = browserMappers)){
				return browsers;
			}
			browsers = new LinkedList<>( );
			// The first match wins, so a value holding both "OPR" and "Chrome" maps to OPERA, and
			// one holding "Edg" and "Chrome" maps to EDGE, because those tests run before
			// isChrome.
			browsers.add(new Mappable<String,Browser>(){
				@Override
				public Browser map(String input) {
					return isIE(input) ? Browser.IE : null;
				}});
			browsers.add(new Mappable<String,Browser>(){
				@Override
				public Browser map(String input) {
					return isEdge(input) ? Browser.EDGE : null;
				}});
			browsers.add(new Mappable<String,Browser>(){
				@Override
				public Browser map(String input) {
					return isOpera(input) ? Browser.OPERA : null;
				}});
			browsers.add(new Mappable<String,Browser>(){
				@Override
				public Browser map(String input) {
					return isVivaldi(input) ? Browser.VIVALDI : null;
				}});
			browsers.add(new Mappable<String,Browser>(){
				@Override
				public Browser map(String input) {
					return isSafari(input) ? Browser.SAFARI : null;
				}});
			browsers.add(new Mappable<String,Browser>(){
				@Override
				public Browser map(String input) {
					return isChrome(input) ? Browser.CHROME : null;
				}});
			browsers.add(new Mappable<String,Browser>(){
				@Override
				public Browser map(String input) {
					return isFirefox(input) ? Browser.FIREFOX : null;
				}});
			browserMappers = Collections.unmodifiableList(browsers);
		}
		return browserMappers;
	}
	
	public static boolean isIE(String userAgent) {
		return userAgent.contains("MSIE") || userAgent.contains("Trident");
	}
	
	static boolean isEdge(String userAgent) {
		return userAgent.contains("Edg");
	}

	static boolean isChrome(String userAgent) {
		return userAgent.contains("Chrome");
	}

	static boolean isFirefox(String userAgent) {
		return userAgent.contains("Firefox");
	}
	
	static boolean isSafari(String userAgent) {
		// Chrome's value holds "Safari" too.
		return userAgent.contains("Safari") && !isChrome(userAgent);
	}
	
	static boolean isOpera(String userAgent) {
		return userAgent.contains("OPR");
	}
	
	static boolean  isVivaldi(String userAgent) {
		return userAgent.contains("Vivaldi");
	}
}
