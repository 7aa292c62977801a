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
  private ObjectType built;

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

  /**
   * Ignored: the built type always reports unordered, while the library's builder records the
   * flag.
   */
  public ObjectTypeBuilder ordered(boolean ordered) {
    return this;
  }

  /** Builds the type once; a field that refers back to this type (a recursive type) gets the same instance. */
  public ObjectType build() {
    if (built == null) {
      List<ObjectFieldType> fieldTypes = new ArrayList<>();
      built = new DefaultObjectType(fieldTypes, false, openWith == null ? null : openWith.build(), format, annotations);
      fields.forEach(f -> fieldTypes.add(f.build()));
    }
    return built;
  }
}
