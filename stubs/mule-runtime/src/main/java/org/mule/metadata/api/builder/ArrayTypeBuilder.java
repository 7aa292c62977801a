package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.impl.SimpleTypes;

/** Stand-in: builds an array type. */
public class ArrayTypeBuilder extends AbstractBuilder<ArrayTypeBuilder, ArrayType> {

  private TypeBuilder<?> item;
  private MetadataType itemType;

  public ArrayTypeBuilder(MetadataFormat format) {
    super(format);
  }

  public BaseTypeBuilder of() {
    BaseTypeBuilder builder = new BaseTypeBuilder(format);
    item = builder;
    return builder;
  }

  public ArrayTypeBuilder of(TypeBuilder<?> builder) {
    item = builder;
    return this;
  }

  public ArrayTypeBuilder of(MetadataType type) {
    itemType = type;
    return this;
  }

  public ArrayType build() {
    return new SimpleTypes.Array(itemType != null ? itemType : item.build(), format, annotations);
  }
}
