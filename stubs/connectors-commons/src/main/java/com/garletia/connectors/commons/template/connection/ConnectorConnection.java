package com.garletia.connectors.commons.template.connection;

/** Stand-in for the maker's connection of a connector: it can be checked and closed. */
public interface ConnectorConnection {

  void disconnect();

  void validate();
}
