package com.garletia.connectors.commons.template.config;

/** Stand-in for the maker's marker of a connector's configuration. */
public interface ConnectorConfig {
}
