package org.mule.extension.microsoftdynamics365.internal.utils.rest;

/**
 * A parameter of an action (or a property of a complex type) as the service metadata declares it.
 */
public class Dynamics365ActionParameter {

  private String name;
  private String type;
  private boolean nullable;
  private boolean collection;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public boolean isNullable() {
    return nullable;
  }

  public void setNullable(boolean nullable) {
    this.nullable = nullable;
  }

  public boolean isCollection() {
    return collection;
  }

  public void setCollection(boolean collection) {
    this.collection = collection;
  }
}
