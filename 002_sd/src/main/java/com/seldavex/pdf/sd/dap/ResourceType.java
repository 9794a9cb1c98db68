/*
 * Marker type for resource kinds; Resource writes whatever toString() returns as its type
 * attribute.
 */
package com.seldavex.pdf.sd.dap;

public interface ResourceType {
}
