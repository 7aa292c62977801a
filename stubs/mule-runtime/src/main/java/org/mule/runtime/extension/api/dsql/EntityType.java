package org.mule.runtime.extension.api.dsql;

/** Stand-in: the type a DataSense query reads from. */
public class EntityType {

  private final String name;

  public EntityType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
