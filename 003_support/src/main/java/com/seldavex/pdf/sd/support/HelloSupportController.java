/*
 * Answers GET requests on /v4/support/hello with a fixed plain-text greeting, using a Spring MVC
 * controller.
 */
package com.seldavex.pdf.sd.support;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/v4/support")
class HelloSupportController {
	static final String HELLO_SUPPORT = "Hello, Support";

	@RequestMapping(value = "hello", method = RequestMethod.GET, produces = "text/plain")
	@ResponseBody
	Object world() {
		return HELLO_SUPPORT;
	}
}
