package org.mule.extension.microsoftdynamics365.internal.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.mule.connectors.commons.template.service.DefaultConnectorService;
import org.mule.extension.microsoftdynamics365.api.utils.rest.InvokeHttpMethod;
import org.mule.extension.microsoftdynamics365.internal.config.Dynamics365Configuration;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.error.exception.LogicalNameNotFoundException;
import org.mule.runtime.api.metadata.MediaType;

/**
 * Metadata lookups against EntityDefinitions. Results are the connection's raw response maps, not
 * typed models.
 */
public class Dynamics365MetadataServiceImpl
        extends DefaultConnectorService<Dynamics365Configuration, Dynamics365Connection>
        implements Dynamics365MetadataService {

    /**
     * Built on the same config and connection, so getMetadata uses the same token and HTTP client
     * factory.
     */
    private final Dynamics365CustomAPIService customAPIService;

    public Dynamics365MetadataServiceImpl(Dynamics365Configuration config,
                                          Dynamics365Connection connection) {
        super(config, connection);
        customAPIService = new Dynamics365CustomAPIServiceImpl(config, connection);
    }

    /**
     * Gets the metadata for all entities.
     *
     * @return A map with the entity information.
     */
    @Override
    public Map<String, Object> getEntityTypes() {
        //get the metadata for all entities in a dynamic CRM 365 environment.
        return getConnection().get("EntityDefinitions?$select=LogicalName");
    }

    /**
     * Gets the metadata of an entity.
     *
     * @param entityLogicalName the entity name in logical name form, ie 'contact'.
     * @return A map with the entity metadata.
     */
    @Override
    public Map<String, Object> getEntityAttributesByLogicalName(String entityLogicalName) {
        // The name becomes an OData string key: 'contact' gives
        // EntityDefinitions(LogicalName='contact')/Attributes.
        return getConnection().get(String.format("EntityDefinitions(LogicalName='%s')/Attributes",
                entityLogicalName));
    }

    /**
     * Gets all the entity sets names.
     *
     * @return A map containing the sets names of the entities.
     */
    @Override
    public Map<String, Object> getEntitySetNames() {
        //get the sets names of all entities in a dynamic CRM 365 environment.
        return getConnection().get("EntityDefinitions?$select=EntitySetName");
    }

    /**
     * Gets all Dynamics 365 service model.
     *
     * @return A map containing the metadata of the Dynamics 365 service.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMetadata() {
        // Supplying Accept suppresses the JSON default in invoke, so $metadata comes back as XML
        // text under "body". Content-Type stays JSON, and the null body is ignored for GET.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", MediaType.APPLICATION_XML.toString());
        // The endpoint is joined to "$metadata" with no separator added.
        return customAPIService.invoke(
                String.format("%s$metadata", getConnection().getApiEndpoint()),
                InvokeHttpMethod.GET,
                headers,
                null);
    }

    /**
     * Get logical name of a entity where the entity set name is given.
     *
     * @return Entity logical name.
     */
    @Override
    @SuppressWarnings("unchecked")
    public String getLogicalNameByEntitySetName(String entitySetName) {
        //get all entities from dynamics.
        List<Map<String, Object>> allEntities =
                (List<Map<String, Object>>) getConnection()
                        .get("EntityDefinitions/?$select=LogicalName,EntitySetName").get("value");

        // The first entity whose EntitySetName matches exactly wins. Both a missing match and a
        // blank LogicalName throw LogicalNameNotFoundException.
        return Optional.ofNullable(allEntities.stream()
                                             .filter(value -> Objects.equals(value.get("EntitySetName"),
                                                                             entitySetName))
                                             .map(value -> (String) value.get("LogicalName"))
                                             .findFirst().orElse(null))
                       .filter(StringUtils::isNotBlank)
                       .orElseThrow(() -> new LogicalNameNotFoundException(entitySetName));

    }
}
