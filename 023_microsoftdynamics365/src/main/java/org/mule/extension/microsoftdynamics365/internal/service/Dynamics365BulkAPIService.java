package org.mule.extension.microsoftdynamics365.internal.service;

import java.util.List;
import java.util.Map;

import org.mule.connectors.commons.template.service.ConnectorService;
import org.mule.extension.microsoftdynamics365.internal.service.dto.DynamicsBulkResult;

/**
 * A service interface which defines all the batch operations.
 * A template service interface with Default connector type is necessary for its underlying implementation.
 *
 */
public interface Dynamics365BulkAPIService extends ConnectorService {

  /**
   * Service used to insert Dynamics 365 records in batch using a batch creation operation associated to an instantiated entity.
   *
   * @param logicalName the logical name of the entity
   * @param entities    the list of entities to be inserted
   * @param continueOnError the continue-on-error flag
   * @return the bulk set of operation results
   */
  DynamicsBulkResult<Map<String, Object>> createMultipleEntities(String logicalName, List<Map<String, Object>> entities, boolean continueOnError);

  /**
   * Service used to update Dynamics 365 records in batch using a batch update operation associated to an instantiated entity.
   *
   * @param logicalName the logical name of the entity
   * @param entities    the list of entities to be updated
   * @param continueOnError the continue-on-error flag
   * @return the bulk set of operation results
   */
  DynamicsBulkResult<Map<String, Object>> updateMultipleEntities(String logicalName, List<Map<String, Object>> entities, boolean continueOnError);

  /**
   * Service used to delete Dynamics 365 records in batch using a batch delete operation associated to an instantiated entity.
   *
   * @param logicalName the entity logical name
   * @param entityIds   the list of entity IDs to be deleted.
   * @param continueOnError the continue-on-error flag
   * @return the bulk set of operation results
   */
  DynamicsBulkResult<String> deleteMultipleEntities(String logicalName, List<String> entityIds, boolean continueOnError);

  /**
   * Service used to disassociate the entity relationships in bulk using the dissociate operation.
   *
   * @param relationshipName     the relationship name in disassociate table
   * @param disassociateEntities the information about the entities to disassociate
   */
  void disassociateEntities(String relationshipName, Map<String, Object> disassociateEntities);

}
