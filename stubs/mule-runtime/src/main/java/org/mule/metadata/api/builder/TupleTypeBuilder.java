package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.impl.SimpleTypes;

/** Stand-in: builds a tuple type, held as an array of its element type. */
public class TupleTypeBuilder extends AbstractBuilder<TupleTypeBuilder, ArrayType> {

  private TypeBuilder<?> item;

  public TupleTypeBuilder(MetadataFormat format) {
    super(format);
  }

  public BaseTypeBuilder of() {
    BaseTypeBuilder builder = new BaseTypeBuilder(format);
    item = builder;
    return builder;
  }

  public ArrayType build() {
    return new SimpleTypes.Array(item.build(), format, annotations);
  }
}
