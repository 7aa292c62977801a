package org.mule.metadata.api.builder;

import java.util.ArrayList;
import java.util.List;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.metadata.api.model.impl.DefaultObjectType;

/** Stand-in: builds an object type field by field. */
public class ObjectTypeBuilder extends AbstractBuilder<ObjectTypeBuilder, ObjectType> {

  private final List<ObjectFieldTypeBuilder> fields = new ArrayList<>();
  private BaseTypeBuilder openWith;

  public ObjectTypeBuilder(MetadataFormat format) {
    super(format);
  }

  public ObjectFieldTypeBuilder addField() {
    ObjectFieldTypeBuilder field = new ObjectFieldTypeBuilder(format);
    fields.add(field);
    return field;
  }

  public ObjectTypeBuilder open() {
    openWith = new BaseTypeBuilder(format);
    openWith.anyType();
    return this;
  }

  public BaseTypeBuilder openWith() {
    openWith = new BaseTypeBuilder(format);
    return openWith;
  }

  public ObjectTypeBuilder ordered(boolean ordered) {
    return this;
  }

  public ObjectType build() {
    List<ObjectFieldType> built = new ArrayList<>();
    fields.forEach(f -> built.add(f.build()));
    return new DefaultObjectType(built, false, openWith == null ? null : openWith.build(), format, annotations);
  }
}
