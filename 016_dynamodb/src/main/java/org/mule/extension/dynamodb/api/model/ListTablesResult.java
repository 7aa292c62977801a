/*
 * Serializable bean with a no-argument constructor, filled one field at a time through setters.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * One page of table names; lastEvaluatedTableName starts the next page.
 */
public class ListTablesResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private List<String> tableNames;
  private String lastEvaluatedTableName;

  public ListTablesResult() {}

  public List<String> getTableNames() {
    return tableNames;
  }

  /**
   * Stores the caller's list itself, so later changes to that list show through getTableNames.
   */
  public void setTableNames(List<String> tableNames) {
    this.tableNames = tableNames;
  }

  public String getLastEvaluatedTableName() {
    return lastEvaluatedTableName;
  }

  public void setLastEvaluatedTableName(String lastEvaluatedTableName) {
    this.lastEvaluatedTableName = lastEvaluatedTableName;
  }
}
