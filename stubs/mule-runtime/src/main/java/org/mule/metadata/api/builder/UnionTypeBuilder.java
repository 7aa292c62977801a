package org.mule.metadata.api.builder;

import java.util.ArrayList;
import java.util.List;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.UnionType;
import org.mule.metadata.api.model.impl.SimpleTypes;

/** Stand-in: builds a union type. */
public class UnionTypeBuilder extends AbstractBuilder<UnionTypeBuilder, UnionType> {

  private final List<Object> types = new ArrayList<>();

  public UnionTypeBuilder(MetadataFormat format) {
    super(format);
  }

  public UnionTypeBuilder of(TypeBuilder<?> builder) {
    types.add(builder);
    return this;
  }

  public UnionTypeBuilder of(MetadataType type) {
    types.add(type);
    return this;
  }

  public BaseTypeBuilder of() {
    BaseTypeBuilder builder = new BaseTypeBuilder(format);
    types.add(builder);
    return builder;
  }

  public UnionType build() {
    List<MetadataType> built = new ArrayList<>();
    types.forEach(t -> built.add(t instanceof TypeBuilder ? ((TypeBuilder<?>) t).build() : (MetadataType) t));
    return new SimpleTypes.Union(built, format, annotations);
  }
}
