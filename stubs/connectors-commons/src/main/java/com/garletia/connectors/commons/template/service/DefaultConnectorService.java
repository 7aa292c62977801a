package com.garletia.connectors.commons.template.service;

/** Stand-in for the maker's service base holding the configuration and connection of one call. */
public class DefaultConnectorService<CONFIG, CONNECTION> implements ConnectorService {

  private final CONFIG config;
  private final CONNECTION connection;

  public DefaultConnectorService(CONFIG config, CONNECTION connection) {
    this.config = config;
    this.connection = connection;
  }

  public CONFIG getConfig() {
    return config;
  }

  public CONNECTION getConnection() {
    return connection;
  }
}
