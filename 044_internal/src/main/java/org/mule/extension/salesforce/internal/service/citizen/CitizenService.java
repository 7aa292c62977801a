/*
 * Declares the single-record write operations of the connector: create, update, upsert by an
 * external-id field, and delete by id. Each one also takes request headers and read-timeout
 * settings.
 */
package org.mule.extension.salesforce.internal.service.citizen;

import com.garletia.connectors.commons.template.service.ConnectorService;

import java.util.Map;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.operation.citizen.SimpleResult;
import org.mule.extension.salesforce.internal.operation.citizen.SimpleUpsertResult;

public interface CitizenService extends ConnectorService {

  SimpleResult createRecord(String objectType, Map<String, Object> data, Map<String, Object> requestHeaders,
                            ReadTimeoutParams readTimeoutParams);

  SimpleResult updateRecord(String objectType, Map<String, Object> data, Map<String, Object> requestHeaders,
                            ReadTimeoutParams readTimeoutParams);

  /**
   * Upsert also takes the name of the field used to match an existing record. Its result carries a
   * created flag along with the id.
   */
  SimpleUpsertResult upsertRecord(String objectType, String externalIdFieldName, Map<String, Object> data,
                                  Map<String, Object> requestHeaders,
                                  ReadTimeoutParams readTimeoutParams);

  SimpleResult deleteRecord(String id, Map<String, Object> requestHeaders, ReadTimeoutParams readTimeoutParams);
}
