package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataFormat;

/** Stand-in: builds a nothing type. */
public class NothingTypeBuilder extends SimpleTypeBuilder<NothingTypeBuilder> {

  public NothingTypeBuilder(MetadataFormat format) {
    super(format, "nothing");
  }
}
