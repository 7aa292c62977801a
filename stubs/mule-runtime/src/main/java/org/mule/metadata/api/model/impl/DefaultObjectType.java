package org.mule.metadata.api.model.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectType;

/** Stand-in: an object type. */
public class DefaultObjectType extends BaseMetadataType implements ObjectType {

  private final Collection<ObjectFieldType> fields;
  private final boolean ordered;
  private final MetadataType openWith;

  public DefaultObjectType(Collection<ObjectFieldType> fields, boolean ordered, MetadataType openWith,
                           MetadataFormat format, Map<Class<? extends TypeAnnotation>, TypeAnnotation> annotations) {
    super(format, annotations);
    this.fields = fields;
    this.ordered = ordered;
    this.openWith = openWith;
  }

  public Collection<ObjectFieldType> getFields() {
    return fields;
  }

  public boolean isOpen() {
    return openWith != null;
  }

  public boolean isOrdered() {
    return ordered;
  }

  public java.util.Optional<MetadataType> getOpenRestriction() {
    return java.util.Optional.ofNullable(openWith);
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder("{");
    for (ObjectFieldType field : fields) {
      text.append(text.length() > 1 ? ", " : "").append(field.getKey().getName().getLocalPart());
    }
    return text.append("}").toString();
  }
}
