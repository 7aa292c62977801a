package org.mule.extension.salesforce.api.bulk;

import org.mule.extension.salesforce.internal.util.ExcludeFromGeneratedCoverage;

/**
 * The supported operation on a query job
 *
 */
public enum QueryJobOperationEnum {

  /**
   * Returns a list of found (not deleted) records.
   */
  QUERY("query"),

  /**
   * Returns a list of found records that includes deleted ones.
   */
  QUERY_ALL("queryAll");

  /**
   * The lower-camel value differs from the constant name (QUERY_ALL against queryAll). Read it
   * with getOperation(), not name().
   */
  private String operation;

  QueryJobOperationEnum(String operation) {
    this.operation = operation;
  }

  QueryJobOperationEnum() {}

  public String getOperation() {
    return operation;
  }

  @ExcludeFromGeneratedCoverage
  public void setOperation(String operation) {
    this.operation = operation;
  }
}
