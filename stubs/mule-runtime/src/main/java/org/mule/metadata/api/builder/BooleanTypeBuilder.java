package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataFormat;

/** Stand-in: builds a boolean type. */
public class BooleanTypeBuilder extends SimpleTypeBuilder<BooleanTypeBuilder> {

  public BooleanTypeBuilder(MetadataFormat format) {
    super(format, "boolean");
  }

  @Override
  public org.mule.metadata.api.model.BooleanType build() {
    return (org.mule.metadata.api.model.BooleanType) super.build();
  }
}
