/*
 * A mutable, serializable bean holding read and write capacity as two boxed Long values. It is
 * filled field by field through its setters after the no-argument constructor, and either value
 * stays null until set.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;

/**
 * Read and write capacity units of a table or index.
 */
public class ProvisionedThroughput implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Boxed, so an absent count stays null rather than reading as zero.
   */
  private Long readCapacityUnits;
  private Long writeCapacityUnits;

  public ProvisionedThroughput() {}

  public Long getReadCapacityUnits() {
    return readCapacityUnits;
  }

  public void setReadCapacityUnits(Long readCapacityUnits) {
    this.readCapacityUnits = readCapacityUnits;
  }

  public Long getWriteCapacityUnits() {
    return writeCapacityUnits;
  }

  public void setWriteCapacityUnits(Long writeCapacityUnits) {
    this.writeCapacityUnits = writeCapacityUnits;
  }
}
