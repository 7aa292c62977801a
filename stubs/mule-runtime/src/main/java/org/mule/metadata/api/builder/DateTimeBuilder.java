package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataFormat;

/** Stand-in: builds a dateTime type. */
public class DateTimeBuilder extends SimpleTypeBuilder<DateTimeBuilder> {

  public DateTimeBuilder(MetadataFormat format) {
    super(format, "dateTime");
  }

  @Override
  public org.mule.metadata.api.model.DateTimeType build() {
    return (org.mule.metadata.api.model.DateTimeType) super.build();
  }
}
