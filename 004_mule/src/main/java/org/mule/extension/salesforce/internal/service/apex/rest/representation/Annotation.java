/*
 * Holds one parsed annotation as a qualified name plus a single key/value attribute pair.
 * ApexClass reads the key and value of its class annotation to find URL wildcards when the key is
 * "urlMapping".
 */
package org.mule.extension.salesforce.internal.service.apex.rest.representation;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class Annotation implements Serializable {

  private static final long serialVersionUID = -9132018326629044161L;

  /**
   * Only one attribute is kept per annotation, so a second setAttributeKey or setAttributeValue
   * call replaces the earlier one.
   */
  private String qualifiedName;
  private String attributeKey;
  private String attributeValue;

  @NotNull
  public String getQualifiedName() {
    return qualifiedName;
  }

  public void setQualifiedName(@NotNull String qualifiedName) {
    this.qualifiedName = qualifiedName;
  }

  @NotNull
  public String getAttributeKey() {
    return attributeKey;
  }

  public void setAttributeKey(@NotNull String attributeKey) {
    this.attributeKey = attributeKey;
  }

  @NotNull
  public String getAttributeValue() {
    return attributeValue;
  }

  public void setAttributeValue(@NotNull String attributeValue) {
    this.attributeValue = attributeValue;
  }
}
