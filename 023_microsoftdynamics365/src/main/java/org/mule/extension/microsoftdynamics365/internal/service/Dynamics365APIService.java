package org.mule.extension.microsoftdynamics365.internal.service;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.mule.extension.microsoftdynamics365.api.utils.rest.InvokeHttpMethod;
import org.mule.extension.microsoftdynamics365.internal.service.dto.DynamicsBulkResult;
import org.mule.extension.microsoftdynamics365.internal.service.exception.DynamicsException;
import org.mule.extension.microsoftdynamics365.internal.service.exception.UnauthorizedAccessException;

/**
 * Service to handle interaction with the Dynamics 365 API
 */
public interface Dynamics365APIService {

  /**
   * Create an entity with the given data.
   *
   * @param resourcePath path to the specific resource
   * @param dataMap data of the entity that is being created
   * @throws DynamicsException
   */
  String createEntity(String resourcePath, Map<String, Object> dataMap)
          throws UnauthorizedAccessException, DynamicsException;

  /**
   * Delete entity for the given name and id.
   *
   * @param resourcePath path to the specific resource
   * @param entityId the unique id of the entity to be deleted
   * @throws DynamicsException
   */
  String deleteEntity(String resourcePath, String entityId)
          throws UnauthorizedAccessException, DynamicsException;

  /**
   * Query an entity for the given name and id.
   *
   * @param resourcePath path to the specific resource
   * @param id the unique id of the entity to be retrieved
   * @return the retrieved entity
   * @throws DynamicsException
   */
  Map<String, Object> retrieve(String resourcePath, String id)
          throws UnauthorizedAccessException, DynamicsException;

  /**
   * Creates one entity of entityName for each map in data and returns a bulk result.
   * continueOnError is part of the contract for how the other items fare when one fails.
   */
  DynamicsBulkResult<Map<String, Object>> createMultipleEntities(String entityName, List<Map<String, Object>> data, boolean continueOnError)
          throws UnauthorizedAccessException, DynamicsException;

  DynamicsBulkResult<Map<String, Object>> updateMultipleEntities(String entityName, List<Map<String, Object>> data, boolean continueOnError)
          throws UnauthorizedAccessException, DynamicsException;

  void updateEntity(String resourcePath, Map<String, Object> dataMap)
          throws UnauthorizedAccessException, DynamicsException;

  /**
   * Bulk counterpart of deleteEntity, taking entity ids rather than data maps.
   */
  DynamicsBulkResult<String> deleteMultipleEntities(String entityName, List<String> data, boolean continueOnError)
          throws DynamicsException, UnauthorizedAccessException;

  void disassociateEntities(String baseResource, Map<String, Object> dataMap)
          throws UnauthorizedAccessException, DynamicsException;

  Map<String, Object> retrieveWithPagination(URI uri, int pageSize)
          throws DynamicsException, UnauthorizedAccessException;

  /**
   * Unlike the other methods, this one declares no DynamicsException.
   */
  Map<String, Object> doAction(String resourcePath, String method, String actionName, Map<String, Object> dataMap) throws UnauthorizedAccessException;

  /**
   * Sends data with the given headers and HTTP method to resourcePath and returns the reply as a
   * map.
   */
  Map<String, Object> invoke(String resourcePath, InvokeHttpMethod method, Map<String, String> headers, String data)
          throws DynamicsException, UnauthorizedAccessException;

}
