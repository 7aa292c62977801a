package org.mule.metadata.api.builder;

import org.mule.metadata.api.annotation.EnumAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.impl.DefaultStringType;
import org.mule.metadata.api.model.impl.SimpleTypes;

/** Stand-in: builds a type that has no parts (string, number, boolean, ...). */
public class SimpleTypeBuilder<B extends SimpleTypeBuilder<B>> extends AbstractBuilder<B, MetadataType> {

  private final String kind;

  SimpleTypeBuilder(MetadataFormat format, String kind) {
    super(format);
    this.kind = kind;
  }

  public B enumOf(String... values) {
    return with(new EnumAnnotation<>(values));
  }

  /**
   * Ignored, unlike the library, which adds a regex pattern annotation.
   */
  public B pattern(String pattern) {
    return (B) this;
  }

  public B format(String format) {
    return (B) this;
  }

  public B integer() {
    return (B) this;
  }

  /**
   * Ignored, unlike the library's default value annotation.
   */
  public B defaultValue(String defaultValue) {
    return (B) this;
  }

  public MetadataType build() {
    return "string".equals(kind) ? new DefaultStringType(format, annotations)
        : SimpleTypes.of(kind, format, annotations);
  }
}
