package org.mule.runtime.api.metadata.resolving;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;

/** Stand-in: resolves an operation's output type for a key. */
public interface OutputTypeResolver<T> extends NamedTypeResolver {

  MetadataType getOutputType(MetadataContext context, T key) throws MetadataResolvingException, ConnectionException;
}
