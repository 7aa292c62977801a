package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataFormat;

/** Stand-in: builds a void type. */
public class VoidTypeBuilder extends SimpleTypeBuilder<VoidTypeBuilder> {

  public VoidTypeBuilder(MetadataFormat format) {
    super(format, "void");
  }
}
