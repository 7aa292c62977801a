package com.garletia.connectors.commons.template.connection.provider;

import com.garletia.connectors.commons.template.connection.ConnectorConnection;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;

/** Stand-in for the maker's connection provider: closes and checks connections through the connection itself. */
public interface ConnectorConnectionProvider<C extends ConnectorConnection> extends ConnectionProvider<C> {

  @Override
  default void disconnect(C connection) {
    connection.disconnect();
  }

  @Override
  default ConnectionValidationResult validate(C connection) {
    try {
      connection.validate();
      return ConnectionValidationResult.success();
    } catch (Exception e) {
      return ConnectionValidationResult.failure(e.getMessage(), e);
    }
  }
}
