package org.mule.extension.salesforce.internal.service;

import com.garletia.connectors.commons.template.service.ConnectorService;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.FindDuplicatesResult;
import com.sforce.soap.partner.LeadConvert;
import com.sforce.soap.partner.LeadConvertResult;
import com.sforce.soap.partner.MergeResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidIdException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

/**
 * SOAP partner operations on records given as field maps. Each map is one record with field names
 * as keys. Most throws clauses list connector exceptions besides ConnectionException, but the
 * implementation throws them without declaring them, so they are unchecked and the compiler will
 * not force callers to handle them. retrieve requires at least one id and at least one field, and
 * rejects a null or empty list before any call is made. merge likewise requires a non-empty id
 * list and a non-empty master record map. The list operations return one result per input record.
 * createSingle and updateSingle return only the first entry of such a list.
 */
public interface CoreService extends ConnectorService {

  /**
   * Create operation of SalesforceSOAP
   *
   * @param sObjectType the object type for the data being created
   * @param records list of records to be created
   * @param requestHeaders any request header that may affect the way the call is processed by the API
   * @return list of SaveResult
   *
   */
  List<SaveResult> create(String sObjectType, List<Map<String, Object>> records, Map<String, Object> requestHeaders)
      throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException,
      UnableToRetrieveResponseException, InvalidSessionException, ConnectionException;

  /**
   * Create single operation of SalesforceSOAP
   * @param sObjectType the object type for the data being created
   * @param data data which contain the fields with the values
   * @return the SaveResult of the created record
   */
  SaveResult createSingle(String sObjectType, Map<String, Object> data, Map<String, Object> requestHeaders)
      throws InvalidSessionException, InvalidRequestDataException, UnableToSendRequestException,
      UnableToRetrieveResponseException, ConnectionException;

  /**
   * Update operation of SalesforceSOAP
   * @param sObjectType the object type for the data being updated
   * @param records list of records to be updated
   * @return list of SaveResult
   */
  List<SaveResult> update(String sObjectType, List<Map<String, Object>> records, Map<String, Object> requestHeaders)
      throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException,
      UnableToRetrieveResponseException, InvalidSessionException, ConnectionException;

  /**
   * Update single operation of SalesforceSOAP
   *
   * @param sObjectType the object type for the data being updated
   * @param data data which contain the fields with the values
   * @return the SaveResult of the updated record
   */
  SaveResult updateSingle(String sObjectType, Map<String, Object> data, Map<String, Object> requestHeaders)
      throws InvalidSessionException, InvalidRequestDataException, UnableToSendRequestException,
      UnableToRetrieveResponseException, ConnectionException;

  /**
   * Upsert operation of SalesforceSOAP
   *
   * @param sObjectType the object type for the data being upserted
   * @param extIdField Name of the external id for the sObject type which is used in conditional contexts
   * @param records the records data to be sent
   * @param requestHeaders any request header that may affect the way the call is processed by the API
   * @return list with the UpsertResults
   *
   */
  List<UpsertResult> upsert(String sObjectType, String extIdField, List<Map<String, Object>> records,
                            Map<String, Object> requestHeaders)
      throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException,
      UnableToRetrieveResponseException, InvalidSessionException, ConnectionException;

  /**
   * Merge operation of SalesforceSOAP
   *
   * @param sObjectType the object type of the records being merged
   * @param idsToBeDeleted Contains a valid sObject id for each record to be merged into the master record
   * @param masterRecordData masterRecord contains an SObject representing the master record. Includes id, type, and field values.
   * @param requestHeaders any request header that may affect the way the call is processed by the API
   * @return the MergeResult which contains the final result of merge algorithm
   *
   */
  MergeResult merge(String sObjectType, List<String> idsToBeDeleted, Map<String, Object> masterRecordData,
                    Map<String, Object> requestHeaders)
      throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException,
      UnableToRetrieveResponseException, InvalidSessionException, InvalidIdException, ConnectionException;

  /**
   * Delete operation of SalesforceSOAP
   *
   * @param ids the ids of the sObjects that will be deleted
   * @param requestHeaders any request header that may affect the way the call is processed by the API
   * @return the list of DeleteResult containing the result of the delete operation
   *
   */
  List<DeleteResult> delete(List<String> ids, Map<String, Object> requestHeaders) throws InvalidSObjectException,
      InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException, InvalidSessionException,
      ConnectionException;


  /**
   * Retrieve operation of SalesforceSOAP.
   *
   * @param sObjectType the sobject type for which we are querying
   * @param ids sObject IDs to be returned; must not be null or an empty list.
   * @param fields a list field names of the sObject type to get values for.
   * @param requestHeaders consists of the map with the headers
   * @return the retrieved sObjects
   */
  SObject[] retrieve(String sObjectType, List<String> ids, List<String> fields, Map<String, Object> requestHeaders)
      throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException,
      UnableToRetrieveResponseException, InvalidSessionException, InvalidFieldException, ConnectionException;

  /**
   * Convert Lead operation of SalesforceSOAP
   *
   * @param leadConvert the leadConvert for which we are executing the convert operation
   * @param requestHeaders any request header that may affect the way the call is processed by the API
   * @return the result of the convert operation
   *
   */
  LeadConvertResult convertLead(LeadConvert leadConvert, Map<String, Object> requestHeaders)
      throws InvalidRequestDataException, UnableToSendRequestException,
      UnableToRetrieveResponseException, InvalidSessionException, ConnectionException;

  /**
   * FindDuplicatesByIds operation of SalesforceSOAP
   *
   * Finds sets of duplicates for the records with the given ids.
   *
   * @param ids Contains the sObject IDs to search duplicates for.
   * @param requestHeaders any request header that may affect the way the call is processed by the API
   * @return the list of findDuplicateResults containing the result of the findDuplicatesByIds operation
   *
   */
  List<FindDuplicatesResult> findDuplicatesByIds(List<String> ids, Map<String, Object> requestHeaders)
      throws InvalidIdException, UnableToRetrieveResponseException, InvalidRequestDataException,
      UnableToSendRequestException, ConnectionException;

  /**
   * FindDuplicate operations of SalesforceSOAP
   *
   * Finds sets of duplicates for records of the given type described by the given criteria.
   *
   * @param criteria Contains criterion objects, each with the field values of an sObject of the given type to use for
   *                 matching.
   * @param type The name of the sObject on which the findDuplicate operation is to be performed
   * @param requestHeaders any request header that may affect the way the call is processed by the API
   * @return the list of findDuplicateResults containing the result of the findDuplicates operation
   *
   */
  List<FindDuplicatesResult> findDuplicates(List<Map<String, Object>> criteria, String type,
                                            Map<String, Object> requestHeaders) throws ConnectionException;
}
