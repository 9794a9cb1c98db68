/*
 * Declares an empty, deprecated filter type with no members or behavior.
 */
package com.seldavex.pdf.sd.restapi.filter;

@Deprecated
public class AclFilter {
}
