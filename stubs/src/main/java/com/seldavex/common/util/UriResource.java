package com.seldavex.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

/**
 * Reads the resource a URI names. Schemes "file" and "classpath" are served by Spring's resource
 * loading; any other scheme is refused with an IOException.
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

	private Resource resource() throws IOException {
		int colon = uri.indexOf(':');
		String scheme = colon < 0 ? "" : uri.substring(0, colon).toLowerCase();
		if (!"file".equals(scheme) && !"classpath".equals(scheme))
			throw new IOException("Unsupported scheme [" + scheme + "]: " + uri);
		Resource resource = LOADER.getResource(uri);
		if (!resource.exists())
			throw new IOException("Resource not found: " + uri);
		return resource;
	}

	/**
	 * Copies the resource into the file, replacing it.
	 */
	public void saveAs(File file) throws IOException {
		try (InputStream in = resource().getInputStream()) {
			org.apache.commons.io.FileUtils.copyInputStreamToFile(in, file);
		}
	}

	public String read(String charset) throws IOException {
		try (InputStream in = resource().getInputStream()) {
			return IOUtils.toString(in, Charset.forName(charset));
		}
	}
}
