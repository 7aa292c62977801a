package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

/** Stand-in: the entry to every type builder; builds the one type chosen on it. */
public class BaseTypeBuilder implements TypeBuilder<MetadataType> {

  private final MetadataFormat format;
  private TypeBuilder<?> chosen;

  public BaseTypeBuilder(MetadataFormat format) {
    this.format = format;
  }

  public static BaseTypeBuilder create(MetadataFormat format) {
    return new BaseTypeBuilder(format);
  }

  private <T extends TypeBuilder<?>> T choose(T builder) {
    chosen = builder;
    return builder;
  }

  public ObjectTypeBuilder objectType() {
    return choose(new ObjectTypeBuilder(format));
  }

  public TupleTypeBuilder tupleType() {
    return choose(new TupleTypeBuilder(format));
  }

  public ArrayTypeBuilder arrayType() {
    return choose(new ArrayTypeBuilder(format));
  }

  public UnionTypeBuilder unionType() {
    return choose(new UnionTypeBuilder(format));
  }

  public StringTypeBuilder stringType() {
    return choose(new StringTypeBuilder(format));
  }

  public NumberTypeBuilder numberType() {
    return choose(new NumberTypeBuilder(format));
  }

  public BooleanTypeBuilder booleanType() {
    return choose(new BooleanTypeBuilder(format));
  }

  public DateTimeBuilder dateTimeType() {
    return choose(new DateTimeBuilder(format));
  }

  public DateTypeBuilder dateType() {
    return choose(new DateTypeBuilder(format));
  }

  public AnyTypeBuilder anyType() {
    return choose(new AnyTypeBuilder(format));
  }

  public BinaryTypeBuilder binaryType() {
    return choose(new BinaryTypeBuilder(format));
  }

  public TimeTypeBuilder timeType() {
    return choose(new TimeTypeBuilder(format));
  }

  public LocalTimeTypeBuilder localTimeType() {
    return choose(new LocalTimeTypeBuilder(format));
  }

  public NothingTypeBuilder nothingType() {
    return choose(new NothingTypeBuilder(format));
  }

  public NullTypeBuilder nullType() {
    return choose(new NullTypeBuilder(format));
  }

  public VoidTypeBuilder voidType() {
    return choose(new VoidTypeBuilder(format));
  }

  public MetadataType build() {
    return chosen == null ? new AnyTypeBuilder(format).build() : chosen.build();
  }
}
