/*
 * Output metadata for the consume operation's @OutputResolver. It reports the same binary Java
 * type for every key, so the declared output depends on neither the queue nor the content type.
 */
package com.calralia.extensions.amqp.internal.metadata;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * The output of a received message is its body, as binary.
 */
public class AmqpOutputResolver implements OutputTypeResolver<Object> {

  @Override
  public String getCategoryName() {
    return "AMQP";
  }

  @Override
  public MetadataType getOutputType(MetadataContext context, Object key) {
    return BaseTypeBuilder.create(MetadataFormat.JAVA).binaryType().build();
  }
}
