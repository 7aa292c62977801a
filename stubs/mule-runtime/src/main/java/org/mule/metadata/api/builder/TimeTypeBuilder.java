package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataFormat;

/** Stand-in: builds a time type. */
public class TimeTypeBuilder extends SimpleTypeBuilder<TimeTypeBuilder> {

  public TimeTypeBuilder(MetadataFormat format) {
    // Builds an AnyType, not the library's TimeType.
    super(format, "time");
  }
}
