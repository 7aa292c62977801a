/*
 * Declares the metadata lookups: all entity types, the attributes of one entity by logical name,
 * and the entity set names. Each is returned as a generic map and may fail with DynamicsException
 * or ConnectionException.
 */
package org.mule.extension.microsoftdynamics365.internal.service;

import java.util.Map;

import org.mule.extension.microsoftdynamics365.internal.service.exception.DynamicsException;
import org.mule.runtime.api.connection.ConnectionException;

public interface Dynamics365MetadataService {

  Map<String, Object> getEntityTypes() throws DynamicsException, ConnectionException;

  Map<String, Object> getEntityAttributesByLogicalName(String logicalName) throws DynamicsException, ConnectionException;

  Map<String, Object> getEntitySetNames() throws DynamicsException, ConnectionException;

}
