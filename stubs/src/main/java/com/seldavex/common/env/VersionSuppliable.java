package com.seldavex.common.env;

/**
 * Supplies the version of a component.
 */
public interface VersionSuppliable {
}
