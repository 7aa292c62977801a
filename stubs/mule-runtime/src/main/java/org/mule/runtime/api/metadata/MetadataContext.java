package org.mule.runtime.api.metadata;

import java.util.Optional;

import org.mule.metadata.api.ClassTypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.runtime.api.connection.ConnectionException;

/** Stand-in: what a metadata resolver may use: the connection, the config and type builders. */
public interface MetadataContext {

  <C> Optional<C> getConnection() throws ConnectionException;

  <C> Optional<C> getConfig();

  BaseTypeBuilder getTypeBuilder();

  ClassTypeLoader getTypeLoader();

  default void dispose() {}
}
