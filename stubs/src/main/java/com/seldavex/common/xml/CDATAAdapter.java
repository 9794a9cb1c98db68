// Stand-in for the maker's common library: writes a JAXB text value as CDATA.
package com.seldavex.common.xml;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Wraps a text value in a CDATA section when marshalling and unwraps it when unmarshalling. The
 * wrapper is written as is only by a marshaller that leaves CDATA sections unescaped (see
 * {@link com.seldavex.common.util.Xmlizer#cdataIncluded(boolean)}).
 */
public class CDATAAdapter extends XmlAdapter<String, String> {

	private static final String OPEN = "<![CDATA[";
	private static final String CLOSE = "]]>";

	@Override
	public String marshal(String value) {
		return value == null ? null : OPEN + value.replace(CLOSE, "]]" + CLOSE + OPEN + ">") + CLOSE;
	}

	@Override
	public String unmarshal(String value) {
		if (value != null && value.startsWith(OPEN) && value.endsWith(CLOSE))
			return value.substring(OPEN.length(), value.length() - CLOSE.length()).replace("]]" + CLOSE + OPEN + ">", CLOSE);
		return value;
	}
}
