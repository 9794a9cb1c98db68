/*
 * Checks that respondAlongCache throws StreamDocsException for a cache file with no bytes and
 * answers with the given status once the file has content.
 */
package com.seldavex.pdf.sd.restapi;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.seldavex.pdf.sd.core.StreamDocsException;

public class ResponseProviderTest {
	@Test(expected = StreamDocsException.class)
	public void emptyCacheFileIsNotServed() throws Exception {
		// createTempFile leaves a zero-length file, which is exactly the empty case that must be
		// refused.
		File empty = File.createTempFile("rendering", ".png");
		empty.deleteOnExit();
		ResponseProvider.respondAlongCache(new MockHttpServletRequest(), new MockHttpServletResponse(), empty, HttpStatus.OK);
	}

	@Test
	public void filledCacheFileIsServed() throws Exception {
		File file = File.createTempFile("rendering", ".png");
		file.deleteOnExit();
		// Three bytes are enough to make the file non-empty and so servable.
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		assertEquals(HttpStatus.OK, ResponseProvider.respondAlongCache(new MockHttpServletRequest(),
				new MockHttpServletResponse(), file, HttpStatus.OK).getStatusCode());
	}
}
