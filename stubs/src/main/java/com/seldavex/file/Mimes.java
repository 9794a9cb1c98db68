// Stand-in for the maker's file library: content type detection (Apache Tika).
package com.seldavex.file;

import java.io.File;
import java.io.IOException;

import org.apache.tika.Tika;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;

/**
 * Content type detection with Apache Tika.
 */
public final class Mimes {

	private static final Mimes GLOBAL = new Mimes();

	private final Tika tika = new Tika();

	private Mimes() {
	}

	public static Mimes global() {
		return GLOBAL;
	}

	/**
	 * The MIME type of the file, from its content and name.
	 */
	public String detect(File file) throws IOException {
		return tika.detect(file);
	}

	/**
	 * The usual extension of the file's MIME type with its leading dot (e.g. ".pdf"), or "" when
	 * the type has none.
	 */
	public String getRepresentativeExtension(File file) throws IOException {
		try {
			return MimeTypes.getDefaultMimeTypes().forName(detect(file)).getExtension();
		} catch (MimeTypeException e) {
			return "";
		}
	}
}
