// Stand-in for the maker's common library: marks an entity of counts for a time span.
package com.seldavex.common.spring.orm;

/**
 * Marks an entity that holds counted or measured values for a time bucket.
 */
public interface Statistics {
}
