package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataFormat;

/** Stand-in: builds a string type. */
public class StringTypeBuilder extends SimpleTypeBuilder<StringTypeBuilder> {

  public StringTypeBuilder(MetadataFormat format) {
    super(format, "string");
  }

  /**
   * These bounds are ignored; the library adds a length annotation.
   */
  public StringTypeBuilder length(int length) {
    return this;
  }

  public StringTypeBuilder boundary(Number minLength, Number maxLength) {
    return this;
  }

  public StringTypeBuilder enumLabelsOf(String... labels) {
    return this;
  }

  @Override
  public org.mule.metadata.api.model.impl.DefaultStringType build() {
    return (org.mule.metadata.api.model.impl.DefaultStringType) super.build();
  }
}
