package org.mule.runtime.api.connection;

/** Stand-in: makes, checks and closes connections. */
public interface ConnectionProvider<C> {

  C connect() throws ConnectionException;

  void disconnect(C connection);

  ConnectionValidationResult validate(C connection);
}
