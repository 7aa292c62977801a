package org.mule.metadata.api.annotation;

/** Stand-in: the closed set of values a type takes. */
public class EnumAnnotation<T> implements TypeAnnotation {

  private final T[] values;

  public EnumAnnotation(T[] values) {
    this.values = values;
  }

  public T[] getValues() {
    return values;
  }
}
