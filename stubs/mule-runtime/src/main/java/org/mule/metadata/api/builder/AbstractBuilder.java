package org.mule.metadata.api.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.annotation.TypeIdAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

/** Stand-in: what every type builder keeps: its format and annotations. */
public abstract class AbstractBuilder<B extends AbstractBuilder<B, T>, T extends MetadataType>
    implements TypeBuilder<T>, WithAnnotation<B> {

  protected final MetadataFormat format;
  protected final Map<Class<? extends TypeAnnotation>, TypeAnnotation> annotations = new LinkedHashMap<>();

  protected AbstractBuilder(MetadataFormat format) {
    this.format = format;
  }

  public B with(TypeAnnotation annotation) {
    annotations.put(annotation.getClass(), annotation);
    return (B) this;
  }

  public B id(String id) {
    return with(new TypeIdAnnotation(id));
  }

  /**
   * Label and description are dropped here, while the real builders keep both as type annotations.
   */
  public B label(String label) {
    return (B) this;
  }

  public B description(String description) {
    return (B) this;
  }
}
