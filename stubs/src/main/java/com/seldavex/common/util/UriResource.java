// Stand-in for the maker's common library: reads the resource a file:, classpath: or smb: URI names.
package com.seldavex.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

import jcifs.smb.SmbFile;

/**
 * Reads the resource a URI names. Schemes "file" and "classpath" are served by Spring's resource
 * loading, "smb" (smb://[user:password@]host[:port]/share/path) by jcifs-ng; any other scheme is
 * refused with an IOException.
 */
public final class UriResource {

	private static final DefaultResourceLoader LOADER = new DefaultResourceLoader(UriResource.class.getClassLoader());

	private final String uri;

	private UriResource(String uri) {
		this.uri = uri;
	}

	public static UriResource of(String uri) {
		return new UriResource(uri);
	}

	public static UriResource of(URI uri) {
		return new UriResource(uri.toString());
	}

	private InputStream open() throws IOException {
		int colon = uri.indexOf(':');
		String scheme = colon < 0 ? "" : uri.substring(0, colon).toLowerCase();
		if ("smb".equals(scheme)) {
			// this constructor logs in with the URL's user info (domain;user:password), if any, else anonymously
			@SuppressWarnings("deprecation")
			SmbFile file = new SmbFile(uri);
			if (!file.exists())
				throw new IOException("Resource not found: " + uri);
			return file.getInputStream();
		}
		if (!"file".equals(scheme) && !"classpath".equals(scheme))
			throw new IOException("Unsupported scheme [" + scheme + "]: " + uri);
		Resource resource = LOADER.getResource(uri);
		if (!resource.exists())
			throw new IOException("Resource not found: " + uri);
		return resource.getInputStream();
	}

	/**
	 * Copies the resource into the file, replacing it.
	 */
	public void saveAs(File file) throws IOException {
		try (InputStream in = open()) {
			org.apache.commons.io.FileUtils.copyInputStreamToFile(in, file);
		}
	}

	public String read(String charset) throws IOException {
		try (InputStream in = open()) {
			return IOUtils.toString(in, Charset.forName(charset));
		}
	}
}
