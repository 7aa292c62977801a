package org.mule.metadata.api.builder;

import javax.xml.namespace.QName;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.impl.SimpleTypes;

/** Stand-in: builds one field of an object type. */
public class ObjectFieldTypeBuilder extends AbstractBuilder<ObjectFieldTypeBuilder, ObjectFieldType> {

  private String key;
  private TypeBuilder<?> value;
  private MetadataType valueType;
  private boolean required;

  public ObjectFieldTypeBuilder(MetadataFormat format) {
    super(format);
  }

  public ObjectFieldTypeBuilder key(String key) {
    this.key = key;
    return this;
  }

  public ObjectFieldTypeBuilder key(QName key) {
    // Only the local part is kept; the library keeps the whole QName, namespace included.
    this.key = key.getLocalPart();
    return this;
  }

  public BaseTypeBuilder value() {
    BaseTypeBuilder builder = new BaseTypeBuilder(format);
    value = builder;
    return builder;
  }

  public ObjectFieldTypeBuilder value(TypeBuilder<?> builder) {
    value = builder;
    return this;
  }

  public ObjectFieldTypeBuilder value(MetadataType type) {
    valueType = type;
    return this;
  }

  public ObjectFieldTypeBuilder required() {
    return required(true);
  }

  public ObjectFieldTypeBuilder required(boolean required) {
    this.required = required;
    return this;
  }

  public ObjectFieldType build() {
    MetadataType type = valueType != null ? valueType : value == null ? null : value.build();
    // Annotations given to this builder are dropped.
    return new SimpleTypes.Field(new QName(key), type, required, format);
  }
}
