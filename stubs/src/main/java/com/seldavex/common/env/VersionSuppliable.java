// Stand-in for the maker's common library: supplies a component's version.
package com.seldavex.common.env;

/**
 * Supplies the version of a component.
 */
public interface VersionSuppliable {
}
