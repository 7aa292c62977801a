/*
 * Runs record operations (create, update, upsert, merge, retrieve, delete, lead conversion and
 * duplicate search) over one SOAP partner connection, and turns its results and faults into the
 * connector's DTOs and exceptions. Most write methods follow the same path: reject null headers,
 * read the clear-null-fields flag from the headers, convert the input maps to SObjects, apply the
 * headers to the connection, make one SOAP call, then map each returned result through the bean
 * mapper. Faults are translated in a fixed order: specific faults first, then
 * UnexpectedErrorFault, which is checked for an invalid session before being reported as bad
 * input, then any other ConnectionException as a send failure. A missing result array is reported
 * as UnableToRetrieveResponseException. The connection and the mapper are the only state, and
 * every call on an instance shares them.
 */
package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.FindDuplicatesResult;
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

import java.util.ArrayList;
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
import org.mule.extension.salesforce.internal.service.dto.core.FindDuplicatesResultDTO;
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
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;

/**
 * Implements CoreAPIService over the SOAP partner API, converting between generic maps and
 * SObjects on the way in and between SOAP result types and DTOs on the way out.
 */
public class SOAPCoreAPIService implements CoreAPIService {

  /**
   * Every operation goes through this one connection; methods that take headers apply them to it
   * just before their SOAP call, so the headers affect that call.
   */
  private PartnerConnection partnerConnection;
  /**
   * Converts SOAP result objects into the connector's DTO and API types, and converts
   * LeadConvertRequest into the SOAP LeadConvert.
   */
  private BeanMapper beanMapper;

  public SOAPCoreAPIService(PartnerConnection partnerConnection, BeanMapper beanMapper) {
    this.partnerConnection = partnerConnection;
    this.beanMapper = beanMapper;
  }

  /**
   * Null headers fail before any conversion or network work. The data list becomes an SObject
   * array of the same size, and the result list holds one DTO per SaveResult that comes back.
   * Record-level failures are reported inside those results rather than thrown.
   */
  @Override
  public List<SaveResultDTO> create(String sObjectType, List<Map<String, Object>> data, Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    boolean clearNullFields = SalesforceUtils.extractClearNullFields(requestHeaders);
    final SObject[] sObjectsToCreate = mapListOfMapToSObject(sObjectType, data, clearNullFields);
    SaveResult[] saveResults;
    try {
      SalesforceUtils.addHeadersToPartnerConnection(partnerConnection, requestHeaders);
      saveResults = partnerConnection.create(sObjectsToCreate);
    } catch (UnexpectedErrorFault e) {
      // Returns normally unless the code is INVALID_SESSION_ID, so only non-session errors reach
      // the InvalidRequestDataException on the next line.
      analyzeAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }

    // A null array counts as a failed response. An empty array is returned as an empty list.
    if (saveResults != null) {
      return Arrays.stream(saveResults)
          .map(saveResult -> beanMapper.map(saveResult, SaveResultDTO.class))
          .collect(Collectors.toList());
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Same flow as create, except that a bad object type is reported as InvalidSObjectException. The
   * records must identify existing rows, which the server checks, not this method.
   */
  @Override
  public List<SaveResultDTO> update(String sObjectType, List<Map<String, Object>> data, Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    boolean clearNullFields = SalesforceUtils.extractClearNullFields(requestHeaders);
    final SObject[] sObjectsToUpdate = mapListOfMapToSObject(sObjectType, data, clearNullFields);

    SaveResult[] saveResults;
    try {
      SalesforceUtils.addHeadersToPartnerConnection(partnerConnection, requestHeaders);
      saveResults = partnerConnection.update(sObjectsToUpdate);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (UnexpectedErrorFault e) {
      analyzeAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }

    if (saveResults != null) {
      return Arrays.stream(saveResults)
          .map(saveResult -> beanMapper.map(saveResult, SaveResultDTO.class))
          .collect(Collectors.toList());
    }

    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Wraps the single map in a one-element list, reuses create, and returns the first result. For
   * example, creating one Account gives a list of size 1, and get(0) is its SaveResultDTO.
   */
  @Override
  public SaveResultDTO createSingle(String sObjectType, Map<String, Object> data, Map<String, Object> requestHeaders) {
    List<SaveResultDTO> saveResultDTOs = this.create(sObjectType, Arrays.asList(data), requestHeaders);
    // create can return an empty list when the server sends an empty array, so this guard stops
    // get(0) from throwing IndexOutOfBoundsException.
    if (saveResultDTOs.isEmpty()) {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
    return saveResultDTOs.get(0);
  }

  /**
   * Single-record form of update. It mirrors createSingle, including the guard against an empty
   * result list.
   */
  @Override
  public SaveResultDTO updateSingle(String sObjectType, Map<String, Object> data, Map<String, Object> requestHeaders) {
    List<SaveResultDTO> saveResultDTOs = this.update(sObjectType, Arrays.asList(data), requestHeaders);
    if (saveResultDTOs.isEmpty()) {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
    return saveResultDTOs.get(0);
  }

  /**
   * externalIdFieldName is passed straight to the server, which uses that field's value in each
   * record to decide between insert and update.
   */
  @Override
  public List<UpsertResultDTO> upsert(String sObjectType, String externalIdFieldName, List<Map<String, Object>> data,
                                      Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    boolean clearNullFields = SalesforceUtils.extractClearNullFields(requestHeaders);
    final SObject[] sObjectsToUpsert = mapListOfMapToSObject(sObjectType, data, clearNullFields);

    UpsertResult[] upsertResults;
    try {
      SalesforceUtils.addHeadersToPartnerConnection(partnerConnection, requestHeaders);
      upsertResults = partnerConnection.upsert(externalIdFieldName, sObjectsToUpsert);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (UnexpectedErrorFault e) {
      analyzeAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }

    if (upsertResults != null) {
      return Arrays.stream(upsertResults)
          .map(upsertResult -> beanMapper.map(upsertResult, UpsertResultDTO.class))
          .collect(Collectors.toList());
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Merges the records named in ids into a master record built from data. Both are validated
   * locally first, so an empty list or map fails without a network call.
   */
  @Override
  public MergeResultDTO merge(String sObjectType, List<String> ids, Map<String, Object> data,
                              Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    // The message comes from ExceptionMessages, looked up by the exception's simple class name.
    if (CollectionUtils.isEmpty(ids)) {
      throw new InvalidIdException(ExceptionMessages.resolveExceptionMessage(InvalidIdException.class.getSimpleName()));
    }
    if (MapUtils.isEmpty(data)) {
      throw new InvalidFieldException(ExceptionMessages.resolveExceptionMessage(InvalidFieldException.class.getSimpleName()));
    }

    boolean clearNullFields = SalesforceUtils.extractClearNullFields(requestHeaders);
    // Conversion happens after the emptiness checks, so a structural error in the master data is
    // only reported once ids and data are both present.
    final SObject masterRecord = mapToSObject(sObjectType, data, clearNullFields);

    MergeResult[] mergeResults;
    try {
      MergeRequest mergeRequest = new MergeRequest();
      mergeRequest.setMasterRecord(masterRecord);
      // Copies the ids into an array in list order, for example ["a","b"] becomes {"a","b"}.
      mergeRequest.setRecordToMergeIds(ids.stream().toArray(String[]::new));
      // The SOAP call takes an array of requests, and exactly one is sent here, so only
      // mergeResults[0] is read below.
      MergeRequest[] mergeRequests = new MergeRequest[1];
      mergeRequests[0] = mergeRequest;
      SalesforceUtils.addHeadersToPartnerConnection(partnerConnection, requestHeaders);
      mergeResults = partnerConnection.merge(mergeRequests);
    } catch (InvalidIdFault e) {
      throw new InvalidIdException("Given ids contain at least one invalid id.", e);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (UnexpectedErrorFault e) {
      analyzeAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }

    // Unlike create, an empty array is treated the same as null and raises
    // UnableToRetrieveResponseException.
    if (ArrayUtils.isNotEmpty(mergeResults)) {
      return beanMapper.map(mergeResults[0], MergeResultDTO.class);
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Fetches the given fields of the given ids and returns each record as a map. This method
   * neither checks nor applies requestHeaders.
   */
  @Override
  public List<Map<String, Object>> retrieve(String sObjectType, List<String> ids, List<String> fields,
                                            Map<String, Object> requestHeaders) {

    if (CollectionUtils.isEmpty(ids)) {
      throw new InvalidFieldException("Malformed ids on retrieve, you must specify at least one record id");
    }
    if (CollectionUtils.isEmpty(fields)) {
      throw new InvalidFieldException("Malformed fieldList on retrieve, you must specify at least one field for which " +
          "to retrieve values");
    }

    // Joins the field names for the SOAP call, for example ["Id","Name"] becomes "Id,Name".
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
      analyzeAndThrowExceptionInCaseOfInvalidSession(e);
      // Here the messages come from ExceptionMessages instead of the literal text used by the
      // write methods.
      throw new InvalidRequestDataException(
                                            ExceptionMessages
                                                .resolveExceptionMessage(InvalidRequestDataException.class.getSimpleName()),
                                            e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException(
                                             ExceptionMessages
                                                 .resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()),
                                             e);
    }

    // An empty array, not only null, is treated as a failed retrieval, so a query that matches
    // nothing raises an exception instead of returning an empty list.
    if (ArrayUtils.isNotEmpty(sObjects)) {
      return SalesforceUtils.convertSObjectsToListOfMap(sObjects);
    }
    throw new UnableToRetrieveResponseException(ExceptionMessages
        .resolveExceptionMessage(UnableToRetrieveResponseException.class.getSimpleName()));
  }

  /**
   * Deletes by id alone; the server works out the object type from each id. A null list is
   * rejected, but an empty list is sent to the server as a zero-length array.
   */
  @Override
  public List<DeleteResultDTO> delete(List<String> ids, Map<String, Object> requestHeaders)
      throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException,
      UnableToRetrieveResponseException, InvalidSessionException {
    checkRequestHeadersPreconditions(requestHeaders);
    checkIdsPreconditions(ids);

    // Sizing the array to ids.size() lets toArray fill it in place instead of allocating a new
    // one.
    String[] idsList = ids.toArray(new String[ids.size()]);
    DeleteResult[] deleteResults;
    try {
      SalesforceUtils.addHeadersToPartnerConnection(partnerConnection, requestHeaders);
      deleteResults = partnerConnection.delete(idsList);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType ", e);
    } catch (UnexpectedErrorFault e) {
      analyzeAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }

    if (deleteResults != null) {
      return Arrays.stream(deleteResults)
          .map(deleteResult -> beanMapper.map(deleteResult, DeleteResultDTO.class))
          .collect(Collectors.toList());
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Converts exactly one lead per call. The request is checked for null, mapped to the SOAP
   * LeadConvert type, and sent as a one-element array.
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
      analyzeAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }

    // A result is accepted only when exactly one non-null entry comes back, matching the single
    // lead that was sent. Anything else is reported as a retrieval failure.
    if ((leadConvertResults != null) && (leadConvertResults.length == 1) && (leadConvertResults[0] != null)) {
      return beanMapper.map(leadConvertResults[0], LeadConvertResult.class);
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Searches for duplicates of existing records by id, sending the whole list in one call. Fault
   * translation goes through execute.
   */
  @Override
  public List<FindDuplicatesResultDTO> findDuplicatesByIds(List<String> ids, Map<String, Object> requestHeaders) {
    if (CollectionUtils.isEmpty(ids)) {
      throw new InvalidIdException(ExceptionMessages.resolveExceptionMessage(InvalidIdException.class.getSimpleName()));
    }

    // Array order follows list order; for example ["x","y"] becomes {"x","y"}.
    String[] idsToSearchDuplicatesFor = ids.stream().toArray(String[]::new);

    FindDuplicatesResult[] apiResults = execute(() -> partnerConnection.findDuplicatesByIds(idsToSearchDuplicatesFor));

    // A null array fails, and an empty array becomes an empty list, as in create.
    if (apiResults != null) {
      return Arrays.stream(apiResults)
          .map(deleteResult -> beanMapper.map(deleteResult, FindDuplicatesResultDTO.class))
          .collect(Collectors.toList());
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Searches for duplicates of candidate records described by criteria maps of the given type.
   * Each map is converted with clearNullFields set to true, whatever the headers contain.
   */
  @Override
  public List<FindDuplicatesResultDTO> findDuplicates(List<Map<String, Object>> criteria, String type,
                                                      Map<String, Object> requestHeaders) {
    ArrayList<SObject> sObjects =
        criteria.stream().map(criterion -> {
          try {
            // Conversion runs inside a lambda, so any SalesforceException is rethrown there as
            // InvalidRequestDataException.
            return SalesforceUtils.toSObject(type, criterion, true);
          } catch (SalesforceException e) {
            throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e);
          }
        }).collect(Collectors.toCollection(ArrayList::new));

    // This call sits outside execute, so its exceptions are not translated by that helper.
    SalesforceUtils.addHeadersToPartnerConnection(partnerConnection, requestHeaders);
    FindDuplicatesResult[] apiResults =
        execute(() -> partnerConnection.findDuplicates(sObjects.toArray(new SObject[sObjects.size()])));

    if (apiResults != null) {
      return Arrays.stream(apiResults)
          .map(deleteResult -> beanMapper.map(deleteResult, FindDuplicatesResultDTO.class))
          .collect(Collectors.toList());
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Fails with NullPointerException and this message before any mapping or network work.
   */
  private void checkLeadConvertRequestPreconditions(LeadConvertRequest leadConvertRequest) {
    Objects.requireNonNull(leadConvertRequest, "LeadConvertRequest cannot be null.");
  }

  /**
   * Converts the list of maps into an SObject array and wraps any conversion failure as
   * InvalidStructureForInputDataException, so callers receive a single exception type for bad
   * input shapes.
   */
  private SObject[] mapListOfMapToSObject(String type, List<Map<String, Object>> data, boolean clearNullFields) {
    try {
      return SalesforceUtils.toSObjectList(type, data, clearNullFields);
    } catch (SalesforceException e) {
      throw new InvalidStructureForInputDataException(
          "Input data does not have the right structure so it can not be converted to SObject.", e);
    }
  }

  /**
   * Single-map form of mapListOfMapToSObject, used for the merge master record and wrapping errors
   * the same way.
   */
  private SObject mapToSObject(String type, Map<String, Object> data, boolean clearNullFields) {
    try {
      return SalesforceUtils.toSObject(type, data, clearNullFields);
    } catch (SalesforceException e) {
      throw new InvalidStructureForInputDataException(
          "Input data does not have the right structure so it can not be converted to SObject.", e);
    }
  }

  /**
   * Throws InvalidSessionException only when the fault code is INVALID_SESSION_ID. Otherwise it
   * returns, and the caller goes on to throw its own exception.
   */
  private void analyzeAndThrowExceptionInCaseOfInvalidSession(UnexpectedErrorFault e) {
    if (e.getExceptionCode() == ExceptionCode.INVALID_SESSION_ID) {
      throw new InvalidSessionException("Current session has expired or got invalidated.", e);
    }
  }

  /**
   * Rejects null headers with NullPointerException. An empty map passes.
   */
  private void checkRequestHeadersPreconditions(Map<String, Object> requestHeaders) {
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
  }

  /**
   * Rejects only a null list, so delete sends an empty list on to the server.
   */
  private void checkIdsPreconditions(List<String> ids) {
    Objects.requireNonNull(ids, "Ids list can not be null.");
  }

  /**
   * Runs one SOAP call and applies the shared fault translation: an invalid session becomes
   * InvalidSessionException, other unexpected errors become InvalidRequestDataException carrying
   * the fault code, and any other ConnectionException becomes UnableToSendRequestException.
   */
  private <T> T execute(SupplierWithException<T> supplier) {
    try {
      return supplier.get();
    } catch (UnexpectedErrorFault e) {
      analyzeAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been send to salesforce.", e.getExceptionCode().toString(),
                                            e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
  }

  /**
   * Lets lambdas throw the checked ConnectionException, which java.util.function.Supplier cannot
   * declare, so execute can catch it in one place.
   */
  private interface SupplierWithException<T> {

    T get() throws ConnectionException;
  }
}
