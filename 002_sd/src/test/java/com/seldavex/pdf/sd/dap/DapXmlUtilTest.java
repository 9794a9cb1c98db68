/*
 * Checks that fetchDapResources turns each resource element of a .dap file into a map of its id
 * attribute and child texts. No key is added for a child the resource lacks.
 */
package com.seldavex.pdf.sd.dap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

public class DapXmlUtilTest {
	@Test
	public void aResourceWithoutANameOrAPathKeepsItsOtherKeys() throws Exception {
		File dap = File.createTempFile("resources", ".dap");
		dap.deleteOnExit();
		Files.write(dap.toPath(), ("<dap><resources><resource id=\"1\"><path>/a.pdf</path></resource>"
				+ "<resource id=\"2\"><name>b.pdf</name></resource></resources></dap>").getBytes(StandardCharsets.UTF_8));
		DapXmlUtil util = new DapXmlUtil();
		// The util is built with new, so its jaxs field is set by reflection before use.
		ReflectionTestUtils.setField(util, "jaxs", new Jaxs());
		List<Map<String, String>> resources = util.fetchDapResources(dap);
		// Index 0 is resource id 1 and index 1 is resource id 2, following document order.
		assertEquals("/a.pdf", resources.get(0).get("path"));
		assertFalse(resources.get(0).containsKey("name"));
		assertEquals("b.pdf", resources.get(1).get("name"));
		assertEquals("2", resources.get(1).get("id"));
		assertFalse(resources.get(1).containsKey("path"));
	}
}
