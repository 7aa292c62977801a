package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataFormat;

/** Stand-in: builds a number type. */
public class NumberTypeBuilder extends SimpleTypeBuilder<NumberTypeBuilder> {

  public NumberTypeBuilder(MetadataFormat format) {
    super(format, "number");
  }

  /**
   * Range ignored; the real builder records it.
   */
  public NumberTypeBuilder range(Number from, Number to) {
    return this;
  }

  @Override
  public org.mule.metadata.api.model.NumberType build() {
    return (org.mule.metadata.api.model.NumberType) super.build();
  }
}
