/*
 * Fetches Dynamics 365 entity metadata over the Web API. Each method appends an OData resource
 * path to the API endpoint from the connection's authentication context, sends a GET through
 * OperationUtil with the connection's simple client, and parses the JSON reply into a HashMap via
 * DynamicsUtils. The connection given at construction supplies both the endpoint and the HTTP
 * client for every call.
 */
package org.mule.extension.microsoftdynamics365.internal.service.impl;

import java.util.HashMap;
import java.util.Map;

import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.operation.util.OperationUtil;
import org.mule.extension.microsoftdynamics365.internal.service.Dynamics365MetadataService;
import org.mule.extension.microsoftdynamics365.internal.service.exception.DynamicsException;
import org.mule.extension.microsoftdynamics365.internal.utils.DynamicsUtils;
import org.mule.runtime.api.connection.ConnectionException;

public class Dynamics365MetadataServiceImpl implements Dynamics365MetadataService {

    /**
     * The $select options cut each entity definition in the reply down to the one named column,
     * which keeps these listings small.
     */
    private static final String ENTITY_DEFINITIONS_LOGICAL_NAMES = "EntityDefinitions?$select=LogicalName";
    private static final String ENTITY_DEFINITIONS_ENTITY_SET_NAMES = "EntityDefinitions?$select=EntitySetName";
    /**
     * The %s takes the entity logical name; for "account" the resource becomes
     * EntityDefinitions(LogicalName='account')/Attributes.
     */
    private static final String ENTITY_ATTRIBUTES_BY_LOGICAL_NAME = "EntityDefinitions(LogicalName='%s')/Attributes";

    private Dynamics365Connection connection;

    public Dynamics365MetadataServiceImpl(Dynamics365Connection connection) {
        this.connection = connection;
    }

    @Override
    public Map<String, Object> getEntityTypes() throws DynamicsException, ConnectionException {
        // The resource path is appended with no separator, so the endpoint is expected to end in a
        // slash.
        String entityTypesEndpoint = connection.getAuthenticationContext().getApiEndpoint() + ENTITY_DEFINITIONS_LOGICAL_NAMES;
        String jsonResponse = OperationUtil.rawAsyncGetRequest(entityTypesEndpoint, connection.getSimpleClient());
        // Passing raw HashMap.class leaves the value types to Jackson: nested JSON objects become
        // maps and arrays become lists, so the entity list sits as a list under the "value" key.
        return DynamicsUtils.getMappedObject(jsonResponse, HashMap.class);
    }

    @Override
    public Map<String, Object> getEntityAttributesByLogicalName(String entityLogicalName) throws DynamicsException, ConnectionException {
        // The logical name is inserted into the quoted OData key as given, with no escaping or
        // encoding.
        String entityAttributesResource = String.format(ENTITY_ATTRIBUTES_BY_LOGICAL_NAME, entityLogicalName);
        String entityAttributesEndpoint = connection.getAuthenticationContext().getApiEndpoint() + entityAttributesResource;
        String jsonResponse = OperationUtil.rawAsyncGetRequest(entityAttributesEndpoint, connection.getSimpleClient());
        return DynamicsUtils.getMappedObject(jsonResponse, HashMap.class);
    }

    @Override
    public Map<String, Object> getEntitySetNames() throws DynamicsException, ConnectionException {
        String entityTypesEndpoint = connection.getAuthenticationContext().getApiEndpoint() + ENTITY_DEFINITIONS_ENTITY_SET_NAMES;
        String jsonResponse = OperationUtil.rawAsyncGetRequest(entityTypesEndpoint, connection.getSimpleClient());
        return DynamicsUtils.getMappedObject(jsonResponse, HashMap.class);
    }
}
