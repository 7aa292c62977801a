package org.mule.metadata.api.model.impl;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

/** Stand-in: the common part of every metadata type: format and annotations. */
public class BaseMetadataType implements MetadataType {

  private final MetadataFormat format;
  private final Map<Class<? extends TypeAnnotation>, TypeAnnotation> annotations = new LinkedHashMap<>();

  public BaseMetadataType(MetadataFormat format, Map<Class<? extends TypeAnnotation>, TypeAnnotation> annotations) {
    this.format = format;
    if (annotations != null) {
      this.annotations.putAll(annotations);
    }
  }

  public MetadataFormat getMetadataFormat() {
    return format;
  }

  public Set<TypeAnnotation> getAnnotations() {
    return new LinkedHashSet<>(annotations.values());
  }

  public <T extends TypeAnnotation> Optional<T> getAnnotation(Class<T> annotation) {
    return Optional.ofNullable((T) annotations.get(annotation));
  }

  @Override
  public String toString() {
    return getClass().getSimpleName().replace("Default", "").replace("Type", "").toLowerCase();
  }
}
