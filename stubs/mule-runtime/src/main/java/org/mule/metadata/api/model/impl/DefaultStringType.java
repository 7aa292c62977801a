package org.mule.metadata.api.model.impl;

import java.util.Map;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.StringType;

/** Stand-in: a string type. */
public class DefaultStringType extends BaseMetadataType implements StringType {

  public DefaultStringType(MetadataFormat format, Map<Class<? extends TypeAnnotation>, TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
