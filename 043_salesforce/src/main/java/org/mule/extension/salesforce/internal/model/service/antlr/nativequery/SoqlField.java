/*
 * Tree node for one selected SOQL field: a name plus the fields nested under it for relationship
 * selections. Ordering, equality and hashing all use String.valueOf(name), so a null name acts as
 * the text "null". Two fields with the same name are equal even when their sub-fields differ.
 * toString prints the name followed by the sub-field list when that list is non-empty, e.g.
 * Account[Name, Id].
 */
package org.mule.extension.salesforce.internal.model.service.antlr.nativequery;

import java.util.ArrayList;
import java.util.List;

/**
 * A field that a SOQL query selects; a relationship field holds the fields selected through it. Fields order and compare
 * by name.
 */
public class SoqlField implements Comparable<SoqlField> {

  private String name;
  /**
   * Starts empty rather than null, so toString and callers can add to it right away.
   */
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
  public int compareTo(SoqlField other) {
    return String.valueOf(name).compareTo(String.valueOf(other.name));
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof SoqlField && String.valueOf(name).equals(String.valueOf(((SoqlField) other).name));
  }

  @Override
  public int hashCode() {
    return String.valueOf(name).hashCode();
  }

  @Override
  public String toString() {
    return subFields.isEmpty() ? name : name + subFields;
  }
}
