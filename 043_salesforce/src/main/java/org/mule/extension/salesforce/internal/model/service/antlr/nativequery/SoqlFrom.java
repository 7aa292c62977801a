package org.mule.extension.salesforce.internal.model.service.antlr.nativequery;

/**
 * The sObject that a SOQL query reads from, and its alias.
 */
public class SoqlFrom {

  private String tableName;
  private String alias;

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }
}
