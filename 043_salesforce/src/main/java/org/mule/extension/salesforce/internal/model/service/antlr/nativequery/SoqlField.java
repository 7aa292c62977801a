package org.mule.extension.salesforce.internal.model.service.antlr.nativequery;

import java.util.ArrayList;
import java.util.List;

/**
 * A field that a SOQL query selects; a relationship field holds the fields selected through it.
 */
public class SoqlField {

  private String name;
  private List<SoqlField> subFields = new ArrayList<>();

  public SoqlField() {}

  public SoqlField(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<SoqlField> getSubFields() {
    return subFields;
  }

  public void setSubFields(List<SoqlField> subFields) {
    this.subFields = subFields;
  }

  @Override
  public String toString() {
    return subFields.isEmpty() ? name : name + subFields;
  }
}
