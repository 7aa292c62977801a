package org.mule.metadata.api.annotation;

/** Stand-in: the id (class or schema name) of a type. */
public class TypeIdAnnotation implements TypeAnnotation {

  private final String value;

  public TypeIdAnnotation(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
