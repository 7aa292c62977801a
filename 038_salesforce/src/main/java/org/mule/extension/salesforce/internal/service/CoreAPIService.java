/*
 * Declares the core record operations on sObjects: create, update, upsert, merge, delete,
 * retrieve, lead conversion and duplicate search. Calls take records as string-keyed maps or ids,
 * together with a header map of the kind OperationUtil.prepareHeaders returns, and return result
 * DTOs or maps. The checked exceptions distinguish an invalid session, invalid object, id or field
 * names, bad input data, and failures in sending the request or receiving the response.
 */
package org.mule.extension.salesforce.internal.service;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.core.LeadConvertRequest;
import org.mule.extension.salesforce.api.core.LeadConvertResult;
import org.mule.extension.salesforce.internal.service.dto.core.DeleteResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.FindDuplicatesResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.MergeResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.UpsertResultDTO;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidIdException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

public interface CoreAPIService {

  /**
   * The list form returns a list of SaveResultDTO. createSingle takes one map, returns one result
   * and does not declare InvalidSObjectException; update and updateSingle follow the same split.
   */
  List<SaveResultDTO> create(String object, List<Map<String, Object>> inputObjects, Map<String, Object> headers)
      throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException,
      UnableToRetrieveResponseException, InvalidSessionException;

  SaveResultDTO createSingle(String object, Map<String, Object> inputObject, Map<String, Object> headers)
      throws InvalidSessionException, InvalidRequestDataException, UnableToSendRequestException,
      UnableToRetrieveResponseException;

  List<SaveResultDTO> update(String object, List<Map<String, Object>> inputObjects, Map<String, Object> headers)
      throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException,
      UnableToRetrieveResponseException, InvalidSessionException;

  SaveResultDTO updateSingle(String object, Map<String, Object> inputObject, Map<String, Object> headers)
      throws InvalidSessionException, InvalidRequestDataException, UnableToSendRequestException,
      UnableToRetrieveResponseException;

  /**
   * Upsert exists only in list form; there is no single-record variant here.
   */
  List<UpsertResultDTO> upsert(String sObject, String externalIdName, List<Map<String, Object>> inputObjects,
                               Map<String, Object> headers) throws InvalidSObjectException, InvalidRequestDataException,
      UnableToSendRequestException, UnableToRetrieveResponseException, InvalidSessionException;

  /**
   * Takes the ids of the records to merge and a master record map. Only this call and
   * findDuplicatesByIds declare InvalidIdException.
   */
  MergeResultDTO merge(String sObjectType, List<String> sObjectsToMergeIds, Map<String, Object> masterRecord,
                       Map<String, Object> headers)
      throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException,
      UnableToRetrieveResponseException, InvalidSessionException, InvalidIdException;

  /**
   * Deletes by id alone, with no sObject type argument, yet still declares
   * InvalidSObjectException.
   */
  List<DeleteResultDTO> delete(List<String> ids, Map<String, Object> headers) throws InvalidSObjectException,
      InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException, InvalidSessionException;

  /**
   * This is the only call that declares InvalidFieldException, and it is the one that names the
   * fields to fetch. Its results come back as plain maps, not DTOs.
   */
  List<Map<String, Object>> retrieve(String sObjectType, List<String> ids, List<String> fields, Map<String, Object> headers)
      throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException,
      UnableToRetrieveResponseException, InvalidSessionException, InvalidFieldException;

  /**
   * Takes and returns the public api.core types instead of internal DTOs.
   */
  LeadConvertResult convertLead(LeadConvertRequest leadConvertRequest, Map<String, Object> headers)
      throws InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException,
      InvalidSessionException;

  /**
   * Searches for duplicates starting from existing record ids. By contrast, findDuplicates below
   * takes a list of maps named duplicateRule plus an sObject name and declares no checked
   * exceptions.
   */
  List<FindDuplicatesResultDTO> findDuplicatesByIds(List<String> id, Map<String, Object> headers) throws InvalidIdException,
      UnableToRetrieveResponseException, InvalidRequestDataException, UnableToSendRequestException;

  List<FindDuplicatesResultDTO> findDuplicates(List<Map<String, Object>> duplicateRule, String sObjectName,
                                               Map<String, Object> headers);
}
