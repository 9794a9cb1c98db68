/*
 * Checks that GET /v4/support/hello answers 200 with exactly the body "Hello, Support".
 */
package com.seldavex.pdf.sd.support;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

public class HelloSupportControllerTest {
	@Test
	public void helloAnswersPlainText() throws Exception {
		// standaloneSetup wraps only this controller, with no application context.
		MockMvcBuilders.standaloneSetup(new HelloSupportController()).build()
				.perform(get("/v4/support/hello"))
				.andExpect(status().isOk())
				.andExpect(content().string("Hello, Support"));
	}
}
