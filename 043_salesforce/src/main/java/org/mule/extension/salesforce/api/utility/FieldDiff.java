package org.mule.extension.salesforce.api.utility;

import java.io.Serializable;

/**
 * How a field of a duplicate differs from the record compared.
 */
public class FieldDiff implements Serializable {

  private String name;
  private DifferenceType difference;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public DifferenceType getDifference() {
    return difference;
  }

  public void setDifference(DifferenceType difference) {
    this.difference = difference;
  }
}
