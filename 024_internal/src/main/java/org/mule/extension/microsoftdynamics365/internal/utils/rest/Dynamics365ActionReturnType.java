package org.mule.extension.microsoftdynamics365.internal.utils.rest;

/**
 * The return type of an action; a type of the form "Collection(...)" is a collection.
 */
public class Dynamics365ActionReturnType {

  private String type;
  private boolean nullable;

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
    return type != null && type.startsWith("Collection(");
  }
}
