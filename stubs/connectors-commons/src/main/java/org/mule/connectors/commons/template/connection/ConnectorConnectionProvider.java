package org.mule.connectors.commons.template.connection;

import org.mule.runtime.api.connection.ConnectionValidationResult;

/** Stand-in for the maker's connection provider base: closes and checks connections through the connection itself. */
public abstract class ConnectorConnectionProvider<C extends ConnectorConnection> {

  public void disconnect(C connection) {
    connection.disconnect();
  }

  public ConnectionValidationResult validate(C connection) {
    try {
      connection.validate();
      return ConnectionValidationResult.success();
    } catch (Exception e) {
      return ConnectionValidationResult.failure(e.getMessage(), e);
    }
  }
}
