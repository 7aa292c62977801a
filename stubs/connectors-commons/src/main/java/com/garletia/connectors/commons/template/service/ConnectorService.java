package com.garletia.connectors.commons.template.service;

/** Stand-in for the maker's marker of a service that carries out a connector's operations. */
public interface ConnectorService {
}
