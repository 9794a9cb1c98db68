package com.seldavex.common.spring.orm;

/**
 * Marks an entity that holds counted or measured values for a time bucket.
 */
public interface Statistics {
}
