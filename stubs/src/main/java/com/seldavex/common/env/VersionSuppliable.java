package com.seldavex.common.env;

/**
 * Supplies the version of a component, or null when it cannot be told.
 */
public interface VersionSuppliable {

	String getVersion();
}
