/*
 * Declares the contract for turning a throwable raised during a request into a string HTTP
 * response.
 */
package com.seldavex.pdf.sd.restapi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;

public interface StreamdocsExceptionHandler {

    ResponseEntity<String> handle(HttpServletRequest req, HttpServletResponse res, Throwable t);
}
