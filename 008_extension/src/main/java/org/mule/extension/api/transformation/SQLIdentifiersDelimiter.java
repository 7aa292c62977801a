package org.mule.extension.api.transformation;

/**
 * Options to delimit identifiers
 *
 */
public enum SQLIdentifiersDelimiter {

  /**
   * Wrap query identifiers with double quotes. For example: SELECT "id", "customerName" FROM "Customer"
   */
  DOUBLE_QUOTES,

  /**
   * Wrap query identifiers with brackets. For example: SELECT [id], [customerName] FROM [Customer]
   */
  BRACKETS,

  /**
   * Wrap query identifiers with back-ticks. For example: SELECT `id`, `customerName` FROM `Customer`
   */
  BACK_TICKS
}
