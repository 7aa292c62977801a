package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataFormat;

/** Stand-in: builds a localTime type. */
public class LocalTimeTypeBuilder extends SimpleTypeBuilder<LocalTimeTypeBuilder> {

  public LocalTimeTypeBuilder(MetadataFormat format) {
    super(format, "localTime");
  }
}
