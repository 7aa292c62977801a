package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataFormat;

/** Stand-in: builds a binary type. */
public class BinaryTypeBuilder extends SimpleTypeBuilder<BinaryTypeBuilder> {

  public BinaryTypeBuilder(MetadataFormat format) {
    super(format, "binary");
  }

  @Override
  public org.mule.metadata.api.model.BinaryType build() {
    return (org.mule.metadata.api.model.BinaryType) super.build();
  }
}
