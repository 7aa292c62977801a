/*
 * Base for providers that turn an Olingo EDM element into a Mule metadata type: subclasses share
 * the parent element, the metadata context and a type builder taken once from that context.
 */
package org.mule.extension.internal.datasense.provider;

import org.apache.olingo.commons.api.edm.EdmElement;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.runtime.api.metadata.MetadataContext;

public abstract class AbstractMetadataProvider implements MetadataProvider {
  protected EdmElement edmParentElement;
  protected MetadataContext metadataContext;
  protected BaseTypeBuilder typeBuilder;

  protected AbstractMetadataProvider(EdmElement edmParentElement, MetadataContext metadataContext) {
    this.edmParentElement = edmParentElement;
    this.metadataContext = metadataContext;
    this.typeBuilder = metadataContext.getTypeBuilder();
  }
}
