package org.mule.extension.salesforce.internal.model.service.antlr.soslquery;

import java.util.List;

/**
 * An sObject that a SOSL search returns, with the fields it returns of it.
 */
public class SoslEntity {

  private String name;
  private List<String> fields;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<String> getFields() {
    return fields;
  }

  public void setFields(List<String> fields) {
    this.fields = fields;
  }
}
