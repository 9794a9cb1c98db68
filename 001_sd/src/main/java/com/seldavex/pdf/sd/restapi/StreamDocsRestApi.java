/*
 * Declares an empty interface whose class the error advisor and auth controller use as their
 * logger name.
 */
package com.seldavex.pdf.sd.restapi;

public interface StreamDocsRestApi {}
