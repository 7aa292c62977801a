package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataFormat;

/** Stand-in: builds a null type. */
public class NullTypeBuilder extends SimpleTypeBuilder<NullTypeBuilder> {

  public NullTypeBuilder(MetadataFormat format) {
    super(format, "null");
  }
}
