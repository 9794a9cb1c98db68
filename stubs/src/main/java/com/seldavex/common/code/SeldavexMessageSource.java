package com.seldavex.common.code;

import java.util.Locale;

public interface SeldavexMessageSource {

	String getMessage(String errorCode, Locale locale);
}
