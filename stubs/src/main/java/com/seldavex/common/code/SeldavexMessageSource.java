// Stand-in for the maker's common library: looks up the message of an error code.
package com.seldavex.common.code;

import java.util.Locale;

public interface SeldavexMessageSource {

	String getMessage(String errorCode, Locale locale);
}
