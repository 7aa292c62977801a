package org.mule.extension.salesforce.api.utility;

import java.io.Serializable;

/**
 * A name and value that a duplicate match adds.
 */
public class AdditionalInformationMap implements Serializable {

  private String name;
  private String value;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
