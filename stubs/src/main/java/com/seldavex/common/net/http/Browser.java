// Stand-in for the maker's common library: web browser families.
package com.seldavex.common.net.http;

/**
 * Web browser families, as told from a User-Agent.
 */
public enum Browser {

	IE, EDGE, OPERA, VIVALDI, SAFARI, CHROME, FIREFOX, OTHER
}
