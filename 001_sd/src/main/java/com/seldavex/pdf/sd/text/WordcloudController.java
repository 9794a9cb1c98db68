/*
 * Declares an empty placeholder class with no members, marked deprecated.
 */
package com.seldavex.pdf.sd.text;

@Deprecated
public class WordcloudController {
}
