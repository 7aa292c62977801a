/*
 * Declares the service contract for running a named action on an entity and for sending a custom
 * HTTP request by path, method, headers and body, each returning its result as a map.
 */
package org.mule.extension.microsoftdynamics365.internal.service;

import java.util.Map;

import org.mule.connectors.commons.template.service.ConnectorService;
import org.mule.extension.microsoftdynamics365.api.utils.rest.InvokeHttpMethod;

/**
 * Service for executing actions and invoking custom requests.
 */
public interface Dynamics365CustomAPIService extends ConnectorService {

  Map<String, Object> doAction(String actionName,
                               String logicalName,
                               String entityId,
                               Map<String, Object> parameters);

  Map<String, Object> invoke(String path,
                             InvokeHttpMethod httpMethod,
                             Map<String, String> headers,
                             String body);

}
