package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataFormat;

/** Stand-in: builds a date type. */
public class DateTypeBuilder extends SimpleTypeBuilder<DateTypeBuilder> {

  public DateTypeBuilder(MetadataFormat format) {
    super(format, "date");
  }

  @Override
  public org.mule.metadata.api.model.DateType build() {
    return (org.mule.metadata.api.model.DateType) super.build();
  }
}
