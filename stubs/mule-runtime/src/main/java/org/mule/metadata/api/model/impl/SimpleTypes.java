package org.mule.metadata.api.model.impl;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.AnyType;
import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.BinaryType;
import org.mule.metadata.api.model.BooleanType;
import org.mule.metadata.api.model.DateTimeType;
import org.mule.metadata.api.model.DateType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.NumberType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectKeyType;
import org.mule.metadata.api.model.UnionType;
import org.mule.metadata.api.model.VoidType;

/** Stand-in: the plain metadata types that carry nothing beyond format and annotations. */
public final class SimpleTypes {

  private SimpleTypes() {}

  public static MetadataType of(String kind, MetadataFormat format, Map<Class<? extends TypeAnnotation>, TypeAnnotation> annotations) {
    switch (kind) {
      case "number":
        return new Number(format, annotations);
      case "boolean":
        return new Bool(format, annotations);
      case "binary":
        return new Binary(format, annotations);
      case "dateTime":
        return new DateTime(format, annotations);
      case "date":
        return new Date(format, annotations);
      case "void":
        return new Void(format, annotations);
      // Any other kind, "time" and "string" included, gives an AnyType; the library has TimeType
      // and StringType for those.
      default:
        return new Any(format, annotations);
    }
  }

  static class Number extends BaseMetadataType implements NumberType {
    Number(MetadataFormat f, Map<Class<? extends TypeAnnotation>, TypeAnnotation> a) {
      super(f, a);
    }
  }

  static class Bool extends BaseMetadataType implements BooleanType {
    Bool(MetadataFormat f, Map<Class<? extends TypeAnnotation>, TypeAnnotation> a) {
      super(f, a);
    }
  }

  static class Binary extends BaseMetadataType implements BinaryType {
    Binary(MetadataFormat f, Map<Class<? extends TypeAnnotation>, TypeAnnotation> a) {
      super(f, a);
    }
  }

  static class DateTime extends BaseMetadataType implements DateTimeType {
    DateTime(MetadataFormat f, Map<Class<? extends TypeAnnotation>, TypeAnnotation> a) {
      super(f, a);
    }
  }

  static class Date extends BaseMetadataType implements DateType {
    Date(MetadataFormat f, Map<Class<? extends TypeAnnotation>, TypeAnnotation> a) {
      super(f, a);
    }
  }

  static class Void extends BaseMetadataType implements VoidType {
    Void(MetadataFormat f, Map<Class<? extends TypeAnnotation>, TypeAnnotation> a) {
      super(f, a);
    }
  }

  static class Any extends BaseMetadataType implements AnyType {
    Any(MetadataFormat f, Map<Class<? extends TypeAnnotation>, TypeAnnotation> a) {
      super(f, a);
    }
  }

  /** An array type. */
  public static class Array extends BaseMetadataType implements ArrayType {
    private final MetadataType type;

    public Array(MetadataType type, MetadataFormat f, Map<Class<? extends TypeAnnotation>, TypeAnnotation> a) {
      super(f, a);
      this.type = type;
    }

    public MetadataType getType() {
      return type;
    }

    @Override
    public String toString() {
      return "[" + type + "]";
    }
  }

  /** A union type. */
  public static class Union extends BaseMetadataType implements UnionType {
    private final List<MetadataType> types;

    public Union(List<MetadataType> types, MetadataFormat f, Map<Class<? extends TypeAnnotation>, TypeAnnotation> a) {
      super(f, a);
      this.types = types;
    }

    public List<MetadataType> getTypes() {
      return types;
    }
  }

  /** An object field. */
  public static class Field extends BaseMetadataType implements ObjectFieldType, ObjectKeyType {
    private final QName name;
    private final MetadataType value;
    private final boolean required;

    public Field(QName name, MetadataType value, boolean required, MetadataFormat f) {
      // Field annotations are always empty here, unlike the library's field types.
      super(f, null);
      this.name = name;
      this.value = value;
      this.required = required;
    }

    public ObjectKeyType getKey() {
      // The field serves as its own key, where the library gives a separate key type with its own
      // annotations.
      return this;
    }

    public QName getName() {
      return name;
    }

    public MetadataType getValue() {
      return value;
    }

    public boolean isRequired() {
      return required;
    }
  }
}
