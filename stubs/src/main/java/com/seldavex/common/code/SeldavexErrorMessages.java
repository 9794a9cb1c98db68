// Stand-in for the maker's common library: builds the error codes and messages of an exception.
package com.seldavex.common.code;

import com.seldavex.common.err.CodeAssignedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds error bodies: one code per throwable in the cause chain, from the throwable itself when
 * it carries a code, otherwise from the mapper, and the undefined code as the last resort.
 */
public class SeldavexErrorMessages {

	public interface ThrowableCodeMappable {

		String map(Throwable t);
	}

	private final SeldavexMessageSource messageSource;
	private final ThrowableCodeMappable mapper;
	private String undefinedCode;

	public SeldavexErrorMessages(SeldavexMessageSource messageSource, ThrowableCodeMappable mapper) {
		this.messageSource = messageSource;
		this.mapper = mapper;
	}

	public SeldavexErrorMessages setUndefinedCode(String undefinedCode) {
		this.undefinedCode = undefinedCode;
		return this;
	}

	public SeldavexErrorMessage getMessage(Throwable t, Locale locale) {
		List<String> codes = new ArrayList<>();
		for (Throwable cause = t; cause != null && codes.size() < 32; cause = cause.getCause()) {
			String code = cause instanceof CodeAssignedException ? ((CodeAssignedException) cause).getCode() : null;
			if (code == null && mapper != null)
				code = mapper.map(cause);
			codes.add(code == null ? undefinedCode : code);
		}
		if (codes.isEmpty())
			codes.add(undefinedCode);

		SeldavexErrorMessage message = new SeldavexErrorMessage();
		message.setCode(codes.get(0));
		message.setDetailCodes(codes);
		message.setMessage(messageSource.getMessage(codes.get(0), locale));
		return message;
	}
}
