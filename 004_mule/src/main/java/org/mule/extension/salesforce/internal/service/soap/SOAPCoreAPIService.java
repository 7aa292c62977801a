package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.LeadConvert;
import com.sforce.soap.partner.MergeRequest;
import com.sforce.soap.partner.MergeResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidFieldFault;
import com.sforce.soap.partner.fault.InvalidIdFault;
import com.sforce.soap.partner.fault.InvalidSObjectFault;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.mule.extension.salesforce.api.core.LeadConvertRequest;
import org.mule.extension.salesforce.api.core.LeadConvertResult;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.service.CoreAPIService;
import org.mule.extension.salesforce.internal.service.dto.core.DeleteResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.MergeResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.UpsertResultDTO;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidIdException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.InvalidStructureForInputDataException;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

/**
 * Allows to invoke Core API operations using SOAP as communication protocol.
 * It contains the logic in order to create requests, send them, retrieve responses and returning them back to user.
 */
public class SOAPCoreAPIService implements CoreAPIService {

  /**
   * Every operation in this class sends its request through this one connection.
   */
  private PartnerConnection partnerConnection;
  private BeanMapper beanMapper;

  /**
   * Creates a SOAP Core API service based on the given params
   *
   * @param partnerConnection is an entity that has the logic for communicating with CoreAPI using SOAP as communication protocol.
   * @param beanMapper        is an object mapper used in order to convert SOAP results into DTOs.
   */
  public SOAPCoreAPIService(PartnerConnection partnerConnection, BeanMapper beanMapper) {
    this.partnerConnection = partnerConnection;
    this.beanMapper = beanMapper;
  }

  /**
   * Executes the create operation in order to insert records in Salesforce.
   */
  @Override
  public List<SaveResultDTO> create(String sObjectType, List<Map<String, Object>> data, Map<String, Object> requestHeaders) {
    // Headers are checked first because extractClearNullFields reads from them and would fail on
    // null.
    checkRequestHeadersPreconditions(requestHeaders);
    boolean clearNullFields = extractClearNullFields(requestHeaders);
    // Conversion happens before the try block, so malformed input fails as
    // InvalidStructureForInputDataException and no request is sent.
    SObject[] sObjectsToCreate = mapListOfMapToSObject(sObjectType, data, clearNullFields);
    SaveResult[] saveResults;
    try {
      // Headers are applied inside the try so that they are set before the create call that uses
      // them.
      SalesforceUtils.addHeadersToPartnerConnection(partnerConnection, requestHeaders);
      saveResults = partnerConnection.create(sObjectsToCreate);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (UnexpectedErrorFault e) {
      // The session check must come before the generic mapping below. Otherwise an expired session
      // would be reported as invalid input data.
      analyseAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      // ConnectionException is caught last so that the more specific faults above are mapped
      // first.
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
    // A null result array means no response could be read. An empty array still yields an empty
    // list.
    if (saveResults != null) {
      return Arrays.stream(saveResults)
          .map(saveResult -> (SaveResultDTO) beanMapper.map(saveResult, SaveResultDTO.class)).collect(Collectors.toList());
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  /**
   * Executes the update operation in order to update records in Salesforce.
   */
  @Override
  public List<SaveResultDTO> update(String sObjectType, List<Map<String, Object>> data, Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    boolean clearNullFields = extractClearNullFields(requestHeaders);
    SObject[] sObjectsToUpdate = mapListOfMapToSObject(sObjectType, data, clearNullFields);
    SaveResult[] saveResults;
    try {
      SalesforceUtils.addHeadersToPartnerConnection(partnerConnection, requestHeaders);
      saveResults = partnerConnection.update(sObjectsToUpdate);
    } catch (InvalidSObjectFault e) {
      // An unknown object type is reported with the type name so the caller can see which type was
      // rejected.
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (UnexpectedErrorFault e) {
      // The session check must come before the generic mapping below. Otherwise an expired session
      // would be reported as invalid input data.
      analyseAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }

    if (saveResults != null) {
      return Arrays.stream(saveResults).map(saveResult -> beanMapper
          .map(saveResult, SaveResultDTO.class)).collect(Collectors.toList());
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  /**
   * Executes the create operation in order to insert a single record in Salesforce.
   */
  @Override
  public SaveResultDTO createSingle(String sObjectType, Map<String, Object> data, Map<String, Object> requestHeaders) {
    // The single map is wrapped in a one-element list, so at most one result is expected back.
    List<SaveResultDTO> saveResultDTOs = create(sObjectType, Arrays.asList(data), requestHeaders);

    // create only rejects a null array, so an empty result is guarded here before get(0).
    if (saveResultDTOs.isEmpty()) {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
    return saveResultDTOs.get(0);
  }

  /**
   * Executes the update operation in order to update a single record in Salesforce.
   */
  @Override
  public SaveResultDTO updateSingle(String sObjectType, Map<String, Object> data, Map<String, Object> requestHeaders) {
    // The single map is wrapped in a one-element list, so at most one result is expected back.
    List<SaveResultDTO> saveResultDTOs = update(sObjectType, Arrays.asList(data), requestHeaders);

    // update only rejects a null array, so an empty result is guarded here before get(0).
    if (saveResultDTOs.isEmpty()) {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
    return saveResultDTOs.get(0);
  }

  /**
   * Executes the upsert operation in order to insert/update records in Salesforce.
   */
  @Override
  public List<UpsertResultDTO> upsert(String sObjectType, String externalIdFieldName, List<Map<String, Object>> data,
                                      Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    boolean clearNullFields = extractClearNullFields(requestHeaders);
    SObject[] sObjectsToUpsert = mapListOfMapToSObject(sObjectType, data, clearNullFields);
    UpsertResult[] upsertResults;
    try {
      SalesforceUtils.addHeadersToPartnerConnection(partnerConnection, requestHeaders);
      // externalIdFieldName names the field used to match existing records. It is passed through
      // unchanged.
      upsertResults = partnerConnection.upsert(externalIdFieldName, sObjectsToUpsert);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (UnexpectedErrorFault e) {
      // The session check must come before the generic mapping below. Otherwise an expired session
      // would be reported as invalid input data.
      analyseAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
    if (upsertResults != null) {
      return Arrays.stream(upsertResults)
          .map(upsertResult -> beanMapper.map(upsertResult, UpsertResultDTO.class)).collect(Collectors.toList());
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  /**
   * Merges the given records into one master record built from data. Both ids and data must be
   * non-empty; this is checked before any conversion or network call. One MergeRequest is sent, so
   * only the first result is returned.
   */
  @Override
  public MergeResultDTO merge(String sObjectType, List<String> ids, Map<String, Object> data, Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    // Ids are the records merged into the master. With none there is nothing to merge.
    if (CollectionUtils.isEmpty(ids)) {
      throw new InvalidIdException(ExceptionMessages.resolveExceptionMessage(InvalidIdException.class.getSimpleName()));
    }
    // Data becomes the master record, so an empty map cannot describe it.
    if (MapUtils.isEmpty(data)) {
      throw new InvalidFieldException(ExceptionMessages.resolveExceptionMessage(InvalidFieldException.class.getSimpleName()));
    }
    boolean clearNullFields = extractClearNullFields(requestHeaders);
    // The master record is built before the try block, so conversion errors surface as
    // InvalidStructureForInputDataException.
    SObject masterRecord = mapToSObject(sObjectType, data, clearNullFields);
    MergeResult[] mergeResults;
    try {
      MergeRequest mergeRequest = new MergeRequest();
      mergeRequest.setMasterRecord(masterRecord);
      // The list order of the ids is kept in the array.
      mergeRequest.setRecordToMergeIds(ids.stream().toArray(String[]::new));
      SalesforceUtils.addHeadersToPartnerConnection(partnerConnection, requestHeaders);
      mergeResults = partnerConnection.merge(new MergeRequest[] {mergeRequest});

    } catch (InvalidIdFault e) {
      throw new InvalidIdException("Given ids contain at least one invalid id.", e);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (UnexpectedErrorFault e) {
      // The session check must come before the generic mapping below. Otherwise an expired session
      // would be reported as invalid input data.
      analyseAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
    // ArrayUtils.isNotEmpty covers both null and zero-length, so mergeResults[0] is always present
    // when read.
    if (ArrayUtils.isNotEmpty(mergeResults)) {
      return beanMapper.map(mergeResults[0], MergeResultDTO.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  /**
   * Fetches the given fields of the given record ids and returns each record as a map. Both ids
   * and fields must be non-empty. A null or empty response is raised as
   * UnableToRetrieveResponseException, never returned as an empty list.
   */
  @Override
  public List<Map<String, Object>> retrieve(String sObjectType, List<String> ids, List<String> fields,
                                            Map<String, Object> requestHeaders) {

    if (CollectionUtils.isEmpty(ids)) {
      throw new InvalidFieldException("Malformed ids on retrieve, you must specify at least one record id");
    }
    if (CollectionUtils.isEmpty(fields)) {
      throw new InvalidFieldException("Malformed fieldList on retrieve, you must specify at least one field for which to"
          + " retrieve values");
    }

    // The field names are joined without spaces, e.g. ["Id", "Name"] becomes "Id,Name".
    String fiedsCommaDelimited = fields.stream().collect(Collectors.joining(","));

    String[] idsToRetrieve = ids.toArray(new String[0]);

    SObject[] sObjects;
    try {
      sObjects = partnerConnection.retrieve(fiedsCommaDelimited, sObjectType, idsToRetrieve);
    } catch (InvalidFieldFault e) {
      throw new InvalidFieldException(ExceptionMessages.resolveExceptionMessage(InvalidFieldException.class.getSimpleName()), e);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (UnexpectedErrorFault e) {
      // The session check must come before the generic mapping below. Otherwise an expired session
      // would be reported as invalid input data.
      analyseAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException(ExceptionMessages
          .resolveExceptionMessage(InvalidRequestDataException.class.getSimpleName()),
                                            e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(ExceptionMessages
          .resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()), e);
    }

    // Both null and zero-length responses fall to the exception branch.
    if (ArrayUtils.isNotEmpty(sObjects)) {
      return SalesforceConnectorOperationsUtil.convertSObjectsToListOfMap(sObjects);
    } else {
      throw new UnableToRetrieveResponseException(ExceptionMessages.resolveExceptionMessage(UnableToRetrieveResponseException
                                                                              .class.getSimpleName()));
    }
  }

  /**
   * Deletes records by id and returns one DeleteResultDTO per result from Salesforce. Only a null
   * list is rejected here; an empty list is still sent to the connection.
   */
  @Override
  public List<DeleteResultDTO> delete(List<String> ids, Map<String, Object> requestHeaders)
      throws InvalidSObjectException, InvalidRequestDataException,
      UnableToSendRequestException, UnableToRetrieveResponseException,
      InvalidSessionException {
    checkRequestHeadersPreconditions(requestHeaders);
    // Ids are checked after headers, so a null headers map is reported first.
    checkIdsPreconditions(ids);
    String[] idsList = ids.toArray(new String[0]);
    DeleteResult[] deleteResults;
    try {
      SalesforceUtils.addHeadersToPartnerConnection(partnerConnection, requestHeaders);
      deleteResults = partnerConnection.delete(idsList);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType ", e);
    } catch (UnexpectedErrorFault e) {
      // The session check must come before the generic mapping below. Otherwise an expired session
      // would be reported as invalid input data.
      analyseAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
    if (deleteResults != null) {
      return Arrays.stream(deleteResults)
          .map(deleteResult -> (DeleteResultDTO) beanMapper.map(deleteResult, DeleteResultDTO.class)).collect(Collectors.toList());
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  /**
   * Converts a single lead. The request is mapped to the SOAP LeadConvert type before sending, and
   * exactly one non-null result is required back.
   */
  @Override
  public LeadConvertResult convertLead(LeadConvertRequest leadConvertRequest, Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    checkLeadConvertRequestPreconditions(leadConvertRequest);
    LeadConvert leadConvert = beanMapper.map(leadConvertRequest, LeadConvert.class);
    com.sforce.soap.partner.LeadConvertResult[] leadConvertResults;
    try {
      SalesforceUtils.addHeadersToPartnerConnection(partnerConnection, requestHeaders);
      leadConvertResults = partnerConnection.convertLead(new LeadConvert[] {leadConvert});
    } catch (UnexpectedErrorFault e) {
      // The session check must come before the generic mapping below. Otherwise an expired session
      // would be reported as invalid input data.
      analyseAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
    // One LeadConvert was sent, so any count other than one, or a null entry, is treated as an
    // unreadable response.
    if (leadConvertResults != null && leadConvertResults.length == 1 && leadConvertResults[0] != null) {
      return beanMapper.map(leadConvertResults[0], LeadConvertResult.class);
    } else {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
  }

  /**
   * Checks if the given {@link LeadConvertRequest} object is not null.
   *
   * @param leadConvertRequest is the {@link LeadConvertRequest} object to validate.
   */
  private void checkLeadConvertRequestPreconditions(LeadConvertRequest leadConvertRequest) {
    Objects.requireNonNull(leadConvertRequest, "LeadConvertRequest cannot be null.");
  }

  /**
   * Converts a list of map to an SObject array.
   *
   * @param type             the object type
   * @param data             the list of map containing the data to convert
   * @param clearNullFields  whether fields with null values should be cleared
   * @return the SObjects converted.
   * @throws InvalidStructureForInputDataException is thrown when the given input data can not be converted into an SObject.
   */
  private SObject[] mapListOfMapToSObject(String type, List<Map<String, Object>> data, boolean clearNullFields) {
    try {
      // Any SalesforceException from the conversion is rewrapped, so callers only see
      // InvalidStructureForInputDataException.
      return SalesforceUtils.toSObjectList(type, data, clearNullFields);
    } catch (SalesforceException e) {
      throw new InvalidStructureForInputDataException("Input data does not have the right structure "
          + "so it can not be converted to SObject.", e);
    }
  }

  /**
   * Converts a map to an SObject.
   *
   * @param type             the object type
   * @param data             the map containing the data to convert
   * @param clearNullFields  whether fields with null values should be cleared
   * @return the SObject converted.
   * @throws InvalidStructureForInputDataException is thrown when the given input data can not be converted into an SObject.
   */
  private SObject mapToSObject(String type, Map<String, Object> data, boolean clearNullFields) {
    try {
      // Any SalesforceException from the conversion is rewrapped, so callers only see
      // InvalidStructureForInputDataException.
      return SalesforceUtils.toSObject(type, data, clearNullFields);
    } catch (SalesforceException e) {
      throw new InvalidStructureForInputDataException("Input data does not have the right structure "
          + "so it can not be converted to SObject.", e);
    }
  }

  /**
   * Analyses the exception reason to see if it is caused by an expired or invalidated session and throws a internal exception
   * in order to notify this case.
   *
   * @throws InvalidSessionException is thrown when the cause of the exception is due to an expired or invalidated session.
   */
  private void analyseAndThrowExceptionInCaseOfInvalidSession(UnexpectedErrorFault e) {
    // Only INVALID_SESSION_ID is escalated. For any other code this returns normally, and the
    // caller throws its own exception.
    if (e.getExceptionCode() == ExceptionCode.INVALID_SESSION_ID) {
      throw new InvalidSessionException("Current session has expired or got invalidated.", e);
    }
  }

  /**
   * Extracts the value of the clearNullFields Boolean property contained in the given requestHeaders
   *
   * @param requestHeaders the request headers.
   * @return the value of the clearNullFields Boolean property if it is present in the given requestHeaders, false otherwise.
   */
  private boolean extractClearNullFields(Map<String, Object> requestHeaders) {
    // The default is false when the key is absent or when requestHeaders holds it with a null
    // value.
    boolean clearNullFields = false;
    Object clearNullFieldsValue = requestHeaders.get("clearNullFields");
    // Only a real Boolean counts. A String such as "true" is ignored and leaves the default false.
    if (clearNullFieldsValue instanceof Boolean) {
      clearNullFields = (Boolean) clearNullFieldsValue;
    }
    return clearNullFields;
  }

  /**
   * Checks if the given requestHeaders object is not null.
   *
   * @param requestHeaders is the object to validate.
   */
  private void checkRequestHeadersPreconditions(Map<String, Object> requestHeaders) {
    // Callers must run this before extractClearNullFields, which reads the map without a null
    // check.
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
  }

  /**
   * Checks if the given ids object is not null.
   *
   * @param ids is the object to validate.
   */
  private void checkIdsPreconditions(List<String> ids) {
    // An empty list passes this check. Only null is rejected.
    Objects.requireNonNull(ids, "Ids list can not be null.");
  }

}
