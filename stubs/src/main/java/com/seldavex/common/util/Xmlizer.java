// Stand-in for the maker's common library: writes a JAXB object as XML.
package com.seldavex.common.util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import com.sun.xml.bind.marshaller.CharacterEscapeHandler;
import com.sun.xml.bind.marshaller.MinimumEscapeHandler;

/**
 * Marshals a JAXB-annotated object to XML text.
 */
public final class Xmlizer<T> {

	private static final String OPEN = "<![CDATA[";
	private static final String CLOSE = "]]>";

	private final T object;
	private boolean beautifiable;
	private boolean cdataIncluded;

	private Xmlizer(T object) {
		this.object = object;
	}

	public static <T> Xmlizer<T> create(T object) {
		return new Xmlizer<>(object);
	}

	/**
	 * Indents the output.
	 */
	public Xmlizer<T> beautifiable(boolean beautifiable) {
		this.beautifiable = beautifiable;
		return this;
	}

	/**
	 * Writes text already wrapped in CDATA sections unescaped, and escapes the rest as usual.
	 */
	public Xmlizer<T> cdataIncluded(boolean cdataIncluded) {
		this.cdataIncluded = cdataIncluded;
		return this;
	}

	/**
	 * The XML document (UTF-8 declaration).
	 */
	@Override
	public String toString() {
		try {
			Marshaller marshaller = JAXBContext.newInstance(object.getClass()).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, beautifiable);
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			if (cdataIncluded)
				marshaller.setProperty("com.sun.xml.bind.characterEscapeHandler", (CharacterEscapeHandler) Xmlizer::escape);
			StringWriter writer = new StringWriter();
			marshaller.marshal(object, writer);
			return writer.toString();
		} catch (JAXBException e) {
			throw new IllegalStateException("Failed to marshal " + object.getClass().getName(), e);
		}
	}

	private static void escape(char[] ch, int start, int length, boolean isAttVal, Writer out) throws IOException {
		String text = new String(ch, start, length);
		int pos = 0;
		while (pos < text.length()) {
			int open = text.indexOf(OPEN, pos);
			int close = open < 0 ? -1 : text.indexOf(CLOSE, open + OPEN.length());
			if (open < 0 || close < 0) {
				MinimumEscapeHandler.theInstance.escape(ch, start + pos, text.length() - pos, isAttVal, out);
				return;
			}
			MinimumEscapeHandler.theInstance.escape(ch, start + pos, open - pos, isAttVal, out);
			out.write(text, open, close + CLOSE.length() - open);
			pos = close + CLOSE.length();
		}
	}
}
