package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataFormat;

/** Stand-in: builds a any type. */
public class AnyTypeBuilder extends SimpleTypeBuilder<AnyTypeBuilder> {

  public AnyTypeBuilder(MetadataFormat format) {
    super(format, "any");
  }
}
