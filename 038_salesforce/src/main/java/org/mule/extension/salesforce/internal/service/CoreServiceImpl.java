/*
 * Implements the SOAP record operations on top of the partner API by turning caller maps into
 * SObject arrays, calling the matching PartnerConnection method and turning faults or empty
 * responses into connector exceptions. Create, update, upsert and merge follow one order: reject
 * null headers, read the clearNullFields flag from the SOAPConnection, convert the input, add the
 * headers to the partner connection, then make the call. The single-record methods reuse the list
 * methods and take their first result. Every API call goes through the PartnerConnection fetched
 * from the shared SOAPConnection, so calls made on one instance share that connection object.
 */
package org.mule.extension.salesforce.internal.service;

import com.garletia.connectors.commons.template.service.DefaultConnectorService;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.FindDuplicatesResult;
import com.sforce.soap.partner.LeadConvert;
import com.sforce.soap.partner.LeadConvertResult;
import com.sforce.soap.partner.MergeRequest;
import com.sforce.soap.partner.MergeResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.fault.InvalidFieldFault;
import com.sforce.soap.partner.fault.InvalidIdFault;
import com.sforce.soap.partner.fault.InvalidSObjectFault;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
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

public class CoreServiceImpl
    extends DefaultConnectorService<SalesforceConfiguration, SOAPConnection>
    implements
    CoreService {

  /**
   * The connection parameter is typed as SOAPConnection, so the later casts of getConnection() to
   * SOAPConnection hold for instances built here.
   */
  public CoreServiceImpl(SalesforceConfiguration configuration, SOAPConnection connection) {
    super(configuration, connection);
  }

  @Override
  public List<SaveResult> create(String sObjectType, List<Map<String, Object>> records,
                                 Map<String, Object> requestHeaders)
      throws ConnectionException {
    // The header check runs first, so a null map fails with a NullPointerException before any
    // record conversion or network call.
    checkRequestHeadersPreconditions(requestHeaders);
    // The flag is read from the connection on every call rather than cached, so a change on the
    // connection applies to the next operation.
    boolean clearNullFields = ((SOAPConnection) getConnection()).isClearNullFields();
    SObject[] sObjectsToCreate = mapListOfMapToSObject(sObjectType, records, clearNullFields);
    // Headers are added only after conversion succeeds, so an
    // InvalidStructureForInputDataException leaves the partner connection as it was.
    SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeaders);
    SaveResult[] saveResults;
    try {
      saveResults = getPartnerConnection().create(sObjectsToCreate);
    } catch (InvalidFieldFault e) {
      throw new InvalidSObjectException(e.getExceptionMessage(), e);
    }
    // A null array becomes UnableToRetrieveResponseException; an empty array yields an empty list,
    // and a non-empty one keeps the server's result order.
    return Stream
        .of(Optional.ofNullable(saveResults)
            .orElseThrow(() -> new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce")))
        .collect(Collectors.toList());

  }

  @Override
  public List<SaveResult> update(String sObjectType, List<Map<String, Object>> records,
                                 Map<String, Object> requestHeaders)
      throws ConnectionException {
    checkRequestHeadersPreconditions(requestHeaders);
    boolean clearNullFields = ((SOAPConnection) getConnection()).isClearNullFields();
    SObject[] sObjectsToUpdate = mapListOfMapToSObject(sObjectType, records, clearNullFields);
    SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeaders);
    SaveResult[] saveResults;
    try {
      saveResults = getPartnerConnection().update(sObjectsToUpdate);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (InvalidFieldFault e) {
      throw new InvalidSObjectException(e.getExceptionMessage(), e);
    }

    return Stream
        .of(Optional.ofNullable(saveResults)
            .orElseThrow(() -> new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce")))
        .collect(Collectors.toList());

  }

  @Override
  public SaveResult createSingle(String sObjectType, Map<String, Object> data, Map<String, Object> requestHeaders)
      throws ConnectionException {
    // The map is wrapped in a one-element list, so the single call reuses all of create's checks,
    // conversion and fault translation.
    List<SaveResult> saveResultDTOs = this.create(sObjectType, Arrays.asList(data), requestHeaders);
    // An empty result list would make get(0) throw IndexOutOfBoundsException, so it is reported as
    // a retrieval failure instead.
    if (saveResultDTOs.isEmpty()) {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
    return saveResultDTOs.get(0);
  }

  @Override
  public SaveResult updateSingle(String sObjectType, Map<String, Object> data, Map<String, Object> requestHeaders)
      throws ConnectionException {
    // Same wrapping as createSingle, delegating to update with a one-element list.
    List<SaveResult> saveResultDTOs = this.update(sObjectType, Arrays.asList(data), requestHeaders);
    if (saveResultDTOs.isEmpty()) {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
    return saveResultDTOs.get(0);
  }

  @Override
  public List<UpsertResult> upsert(String sObjectType, String extIdField, List<Map<String, Object>> records,
                                   Map<String, Object> requestHeaders)
      throws ConnectionException {
    checkRequestHeadersPreconditions(requestHeaders);
    boolean clearNullFields = ((SOAPConnection) getConnection()).isClearNullFields();
    SObject[] sObjectsToUpsert = mapListOfMapToSObject(sObjectType, records, clearNullFields);
    SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeaders);
    UpsertResult[] upsertResults;
    try {
      // The external id field name is passed as the first argument to the partner upsert, which
      // names the field used to match incoming records to existing ones.
      upsertResults = getPartnerConnection().upsert(extIdField, sObjectsToUpsert);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (InvalidFieldFault e) {
      throw new InvalidSObjectException(e.getExceptionMessage(), e);
    }

    return Stream
        .of(Optional.ofNullable(upsertResults)
            .orElseThrow(() -> new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce")))
        .collect(Collectors.toList());
  }

  @Override
  public MergeResult merge(String sObjectType, List<String> idsToBeDeleted, Map<String, Object> masterRecordData,
                           Map<String, Object> requestHeaders)
      throws ConnectionException {
    checkRequestHeadersPreconditions(requestHeaders);
    // A null or empty id list is rejected before any conversion; the thrown exception carries a
    // second exception of the same type and message as its cause.
    if (CollectionUtils.isEmpty(idsToBeDeleted)) {
      throw new InvalidIdException(ExceptionMessages.resolveExceptionMessage(InvalidIdException.class.getSimpleName()),
                                   new InvalidIdException(ExceptionMessages
                                       .resolveExceptionMessage(InvalidIdException.class.getSimpleName())));
    }

    // The master record must hold at least one field, otherwise an InvalidFieldException is thrown
    // before contacting the server.
    if (MapUtils.isEmpty(masterRecordData)) {
      throw new InvalidFieldException(ExceptionMessages.resolveExceptionMessage(InvalidFieldException.class.getSimpleName()),
                                      new InvalidFieldException(ExceptionMessages
                                          .resolveExceptionMessage(InvalidFieldException.class.getSimpleName())));
    }

    boolean clearNullFields = ((SOAPConnection) getConnection()).isClearNullFields();
    // Unlike the list conversions, the master record is converted with no referenced parameters
    // and a null parent type.
    SObject masterRecord = mapToSObject(sObjectType, masterRecordData, clearNullFields, null);
    SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeaders);
    MergeResult[] mergeResults;
    try {
      MergeRequest mergeRequest = new MergeRequest();
      mergeRequest.setMasterRecord(masterRecord);
      // All ids go into one request, for example ids [a, b] become recordToMergeIds {a, b}, so
      // only a single merge result is expected back.
      mergeRequest.setRecordToMergeIds(idsToBeDeleted.stream().toArray(String[]::new));
      mergeResults = getPartnerConnection().merge(new MergeRequest[] {mergeRequest});
    } catch (InvalidIdFault e) {
      throw new InvalidIdException("Given ids contain at least one invalid id.", e);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (InvalidFieldFault e) {
      throw new InvalidSObjectException(e.getExceptionMessage(), e);
    }

    // Only the first result is returned; a null or empty array falls through to the exception
    // below.
    if (ArrayUtils.isNotEmpty(mergeResults)) {
      return mergeResults[0];
    }

    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  @Override
  public SObject[] retrieve(String sObjectType, List<String> ids, List<String> fields, Map<String, Object> requestHeaders)
      throws ConnectionException {
    // Retrieve checks neither header map nor connection flag; it first requires at least one id
    // and one field, raising InvalidFieldException with an IllegalArgumentException cause in both
    // cases.
    if (CollectionUtils.isEmpty(ids)) {
      throw new InvalidFieldException("Malformed ids on retrieve, you must specify at least one record id",
                                      new IllegalArgumentException("Malformed ids on retrieve, you must specify at least one record id"));
    }

    if (CollectionUtils.isEmpty(fields)) {
      throw new InvalidFieldException("Malformed fieldList on retrieve, you must specify at least one field for which to retrieve values",
                                      new IllegalArgumentException("Malformed fieldList on retrieve, you must specify at least one field for which to retrieve values"));
    }

    // Field names are joined without spaces, for example ["Id", "Name"] gives "Id,Name", the
    // single field-list string the partner retrieve call takes.
    String fiedsCommaDelimited = fields.stream().collect(Collectors.joining(","));
    String[] idsToRetrieve = ids.toArray(new String[0]);

    SObject[] sObjects;
    try {
      sObjects = getPartnerConnection().retrieve(fiedsCommaDelimited, sObjectType, idsToRetrieve);
    } catch (InvalidIdFault e) {
      throw new InvalidIdException(ExceptionMessages.resolveExceptionMessage(InvalidIdException.class.getSimpleName()), e);
    } catch (InvalidFieldFault e) {
      throw new InvalidFieldException(ExceptionMessages.resolveExceptionMessage(InvalidFieldException.class.getSimpleName()), e);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    }

    // A null or empty array is turned into an exception, so callers never receive an empty result
    // array.
    if (ArrayUtils.isNotEmpty(sObjects)) {
      return sObjects;
    } else {
      throw new UnableToRetrieveResponseException(ExceptionMessages
          .resolveExceptionMessage(UnableToRetrieveResponseException.class.getSimpleName()));
    }
  }

  @Override
  public List<DeleteResult> delete(List<String> ids, Map<String, Object> requestHeaders) throws InvalidSObjectException,
      InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException, InvalidSessionException,
      ConnectionException {
    checkRequestHeadersPreconditions(requestHeaders);
    // Only a null list is rejected here; an empty list still goes to the delete call.
    checkIdsPreconditions(ids);

    String[] idsList = ids.toArray(new String[0]);
    SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeaders);
    DeleteResult[] deleteResults;

    try {
      deleteResults = getPartnerConnection().delete(idsList);
    } catch (InvalidSObjectFault e) {
      // The message carries no type name because delete receives only ids.
      throw new InvalidSObjectException("Invalid SObjectType ", e);
    }

    return Stream
        .of(Optional.ofNullable(deleteResults)
            .orElseThrow(() -> new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce")))
        .collect(Collectors.toList());
  }

  @Override
  public LeadConvertResult convertLead(LeadConvert leadConvert, Map<String, Object> requestHeaders) throws ConnectionException {
    checkRequestHeadersPreconditions(requestHeaders);
    // A null LeadConvert fails before headers are added to the connection.
    Objects.requireNonNull(leadConvert, "LeadConvert cannot be null.");
    SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeaders);
    LeadConvertResult[] leadConvertResults = getPartnerConnection().convertLead(new LeadConvert[] {leadConvert});

    // Exactly one non-null result is accepted, matching the single-element request; a null array,
    // a null element or any other length throws.
    if (leadConvertResults != null && leadConvertResults.length == 1 && leadConvertResults[0] != null) {
      return leadConvertResults[0];
    }

    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  @Override
  public List<FindDuplicatesResult> findDuplicatesByIds(List<String> ids, Map<String, Object> requestHeaders)
      throws ConnectionException {
    // Null or empty ids are rejected, with the cause carrying the more specific "No id was
    // provided" text.
    if (CollectionUtils.isEmpty(ids)) {
      throw new InvalidIdException(ExceptionMessages.resolveExceptionMessage(InvalidIdException.class.getSimpleName()),
                                   new InvalidIdException("No id was provided"));
    }

    // The id list is copied into an array, keeping the caller's order.
    String[] idsToSearchDuplicatesFor = ids.stream().toArray(String[]::new);
    FindDuplicatesResult[] apiResults = getPartnerConnection().findDuplicatesByIds(idsToSearchDuplicatesFor);

    return Stream
        .of(Optional.ofNullable(apiResults)
            .orElseThrow(() -> new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce")))
            .collect(Collectors.toList());
  }

  @Override
  public List<FindDuplicatesResult> findDuplicates(List<Map<String, Object>> criteria, String type,
                                                   Map<String, Object> requestHeaders)
      throws ConnectionException {
    // Each criterion is converted with clearNullFields forced to true and no referenced
    // parameters; the first failing criterion aborts the stream, and its exception is thrown from
    // inside the lambda, so InvalidRequestDataException must be unchecked.
    ArrayList<SObject> sObjects = criteria.stream().map(criterion -> {
      try {
        return SalesforceUtils.toSObject(type, criterion, true, null, null, getPartnerConnection());
      } catch (SalesforceException e) {
        throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e);
      }
    }).collect(Collectors.toCollection(ArrayList::new));
    SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeaders);
    // The array is sized to the list, so toArray fills it in place, one SObject per criterion in
    // input order.
    FindDuplicatesResult[] apiResults =
        getPartnerConnection().findDuplicates(sObjects.toArray(new SObject[sObjects.size()]));

    return Stream
        .of(Optional.ofNullable(apiResults)
            .orElseThrow(() -> new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce")))
            .collect(Collectors.toList());
  }

  /**
   * Records are converted with the connection's referenced parameters, and any SalesforceException
   * is rethrown as InvalidStructureForInputDataException so callers see one input-shape error
   * type.
   */
  private SObject[] mapListOfMapToSObject(String sObjectType, List<Map<String, Object>> records, boolean clearNullFields) {
    SObject[] sObjectsToCreate;
    try {
      sObjectsToCreate = SalesforceUtils.toSObjectList(sObjectType, records, clearNullFields,
                                                       ((SOAPConnection) getConnection()).getReferencedParams(),
                                                       getPartnerConnection());
    } catch (SalesforceException e) {
      throw new InvalidStructureForInputDataException("Input data does not have the right structure so it can not be converted to SObject.",
                                                      e);
    }
    return sObjectsToCreate;
  }

  /**
   * Converts a single map with no referenced parameters; the only caller, merge, passes null as
   * the parent type.
   */
  private SObject mapToSObject(String sObjectType, Map<String, Object> record, boolean clearNullFields, String parentType) {
    SObject sObjectToCreate;
    try {
      sObjectToCreate = SalesforceUtils.toSObject(sObjectType, record, clearNullFields, null, parentType, getPartnerConnection());
    } catch (SalesforceException e) {
      throw new InvalidStructureForInputDataException("Input data does not have the right structure so it can not be converted to SObject.",
                                                      e);
    }
    return sObjectToCreate;
  }

  /**
   * Only null is rejected; an empty header map is allowed and passed on to the partner connection.
   */
  private void checkRequestHeadersPreconditions(Map<String, Object> requestHeaders) {
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
  }

  /**
   * Empty lists pass this check, which only guards the toArray call in delete against null.
   */
  private void checkIdsPreconditions(List<String> ids) {
    Objects.requireNonNull(ids, "Ids list can not be null.");
  }

  /**
   * Fetched from the SOAPConnection on each use, so header additions and API calls in one
   * operation all act on that connection's partner object.
   */
  private PartnerConnection getPartnerConnection() {
    return ((SOAPConnection) getConnection()).getPartnerConnection();
  }
}
