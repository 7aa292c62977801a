package org.mule.runtime.api.metadata.resolving;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;

/** Stand-in: resolves an operation's attributes type for a key. */
public interface AttributesTypeResolver<T> extends NamedTypeResolver {

  MetadataType getAttributesType(MetadataContext context, T key)
      throws MetadataResolvingException, ConnectionException;
}
