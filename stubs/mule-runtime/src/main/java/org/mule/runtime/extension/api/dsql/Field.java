package org.mule.runtime.extension.api.dsql;

/** Stand-in: a field named in a DataSense query. */
public class Field {

  private final String name;

  public Field(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
