package org.mule.extension.api.transformation;

/**
 * Options over the LIMIT clause
 *
 */
public enum SQLLimitRows {

  /**
   * Adds a LIMIT clause
   */
  LIMIT,

  /**
   * Adds a {@code FETCH NEXT ... ROWS ONLY} clause.
   */
  FETCH_NEXT_ROWS_ONLY
}
