package org.mule.extension.api.transformation;

/**
 * Enums for "text" types provider name.
 * */

public enum SearchFieldsAsType {
  /**
   * getType holds the type name, "TEXT", that search fields are cast to.
   */
  PGSQL_TO_TEXT("TEXT");

  private final String type;

  SearchFieldsAsType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }
}
