package org.mule.runtime.api.metadata.resolving;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;

/** Stand-in: resolves a parameter's type for a key. */
public interface InputTypeResolver<T> extends NamedTypeResolver {

  MetadataType getInputMetadata(MetadataContext context, T key) throws MetadataResolvingException, ConnectionException;
}
