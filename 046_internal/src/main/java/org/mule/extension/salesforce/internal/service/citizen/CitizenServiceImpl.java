/*
 * Wraps single-record create, update, upsert and delete calls on the partner SOAP client and
 * returns simple results. Each public method first validates the request headers (and, for delete,
 * the id). It then wraps the one record or id in a one-element array and runs the call through
 * executeOverPartnerClient with the caller's headers and read timeout. Only the first result is
 * inspected. A null or empty result array becomes an INVALID_RESPONSE ModuleException, errors in
 * the first result become a FAULTY_RESPONSE ResultException, and otherwise the id (and for upsert
 * the created flag) is returned.
 */
package org.mule.extension.salesforce.internal.service.citizen;

import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.mule.extension.helpers.logger.ConnectorLogger;
import org.mule.extension.helpers.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.error.exception.service.ResultException;
import org.mule.extension.salesforce.internal.mapper.ResultMapperUtil;
import org.mule.extension.salesforce.internal.mapper.UpsertResultMapper;
import org.mule.extension.salesforce.internal.operation.citizen.SimpleResult;
import org.mule.extension.salesforce.internal.operation.citizen.SimpleUpsertResult;
import org.mule.extension.salesforce.internal.service.ForceWSCService;
import org.mule.runtime.extension.api.exception.ModuleException;

public class CitizenServiceImpl extends ForceWSCService implements CitizenService {

  /**
   * Static, so one logger serves every instance; used only for the entry trace of each operation.
   */
  private static final ConnectorLogger connectorLogger = ConnectorLoggerImpl.newInstance(CitizenServiceImpl.class);

  /**
   * Helper built on the same connection as the superclass; every operation uses it for header
   * validation, and create, update and upsert also use it for map-to-SObject conversion.
   */
  private final CoreServiceCitizenExtension coreService;

  public CitizenServiceImpl(ForceWSCConnection connection) {
    super(connection);

    // Both the superclass and the helper receive the same connection object, so remote calls and
    // record conversion go through one connection.
    this.coreService = new CoreServiceCitizenExtension(connection);
  }

  @Override
  public SimpleResult createRecord(String objectType,
                                   Map<String, Object> sObject,
                                   Map<String, Object> requestHeaders,
                                   ReadTimeoutParams readTimeoutParams) {

    connectorLogger.trace(ConnectorLogger.TraceKeywords.ENTERING, "createRecord");

    // Validate preconditions
    coreService.validateRequestHeadersPreconditions(requestHeaders);

    // The object type and field map are converted with the read timeout; the two null arguments
    // are passed to toSObject as they stand.
    final SObject sObjectToCreate = coreService.toSObject(objectType, sObject, null, null, readTimeoutParams);
    // The partner API takes arrays, so the single record is wrapped, and result index 0 therefore
    // belongs to this record.
    final SObject[] sObjectsToCreate = {sObjectToCreate};
    // The lambda runs inside executeOverPartnerClient, which is given the request headers and read
    // timeout for this call.
    final SaveResult[] saveResults = executeOverPartnerClient(partnerConnection -> partnerConnection
        .create(sObjectsToCreate), requestHeaders, readTimeoutParams);

    // Guards the [0] access below: without it a null or zero-length array would surface as
    // NullPointerException or ArrayIndexOutOfBoundsException instead of a typed INVALID_RESPONSE
    // error.
    if (saveResults == null || saveResults.length == 0){
      throw new ModuleException("Something went wrong while retrieving results from Salesforce",
                                SalesforceErrorType.INVALID_RESPONSE);
    }

    // Exactly one record was sent, so only the first result's error array is mapped to the
    // connector's Error type.
    final List<org.mule.extension.salesforce.api.core.Error> errors = ResultMapperUtil.map(saveResults[0].getErrors());

    // A non-empty list means the record was rejected; the mapped errors travel inside the
    // ResultException so callers can read each one.
    if (CollectionUtils.isNotEmpty(errors)) {
      throw new ResultException(errors, "The attempted operation failed.",
                                SalesforceErrorType.FAULTY_RESPONSE);
    } else {
      // On success only the id reported by the first result is returned.
      return new SimpleResult(saveResults[0].getId());
    }
  }

  @Override
  public SimpleResult updateRecord(String objectType,
                                   Map<String, Object> sObject,
                                   Map<String, Object> requestHeaders,
                                   ReadTimeoutParams readTimeoutParams) {

    connectorLogger.trace(ConnectorLogger.TraceKeywords.ENTERING, "updateRecord");

    // Validate preconditions
    coreService.validateRequestHeadersPreconditions(requestHeaders);

    // Same conversion as in createRecord; the resulting single-element array is sent to update
    // instead of create.
    final SObject sObjectToUpdate = coreService.toSObject(objectType, sObject, null, null, readTimeoutParams);
    final SObject[] sObjectsToUpdate = {sObjectToUpdate};
    final SaveResult[] saveResults = executeOverPartnerClient(partnerConnection -> partnerConnection
        .update(sObjectsToUpdate), requestHeaders, readTimeoutParams);

    // Same guard as in createRecord, needed before indexing the first result.
    if (saveResults == null || saveResults.length == 0){
      throw new ModuleException("Something went wrong while retrieving results from Salesforce",
                                SalesforceErrorType.INVALID_RESPONSE);
    }

    // As with create, only the first result's errors decide success or failure.
    final List<org.mule.extension.salesforce.api.core.Error> errors = ResultMapperUtil.map(saveResults[0].getErrors());

    if (CollectionUtils.isNotEmpty(errors)) {
      throw new ResultException(errors, "The attempted operation failed.",
                                SalesforceErrorType.FAULTY_RESPONSE);
    } else {
      return new SimpleResult(saveResults[0].getId());
    }
  }

  @Override
  public SimpleUpsertResult upsertRecord(String objectType,
                                         String externalIdFieldName,
                                         Map<String, Object> sObject,
                                         Map<String, Object> requestHeaders,
                                         ReadTimeoutParams readTimeoutParams) {

    connectorLogger.trace(ConnectorLogger.TraceKeywords.ENTERING, "upsertRecord");

    // Validate preconditions
    coreService.validateRequestHeadersPreconditions(requestHeaders);

    // The record is converted exactly as for create and update; externalIdFieldName is not part of
    // the conversion and goes only to the upsert call.
    final SObject sObjectToUpsert = coreService.toSObject(objectType, sObject, null, null, readTimeoutParams);
    final SObject[] sObjectsToUpsert = {sObjectToUpsert};
    final UpsertResult[] upsertResults = executeOverPartnerClient(partnerConnection -> partnerConnection
        .upsert(externalIdFieldName, sObjectsToUpsert), requestHeaders, readTimeoutParams);

    if (upsertResults == null || upsertResults.length == 0){
      throw new ModuleException("Something went wrong while retrieving results from Salesforce",
                                SalesforceErrorType.INVALID_RESPONSE);
    }

    // Turns the result array into a List for UpsertResultMapper; Stream.of on an array yields its
    // elements, so a one-element array gives a one-element list.
    final List<UpsertResult> listOfResults = Stream.of(
      Optional.ofNullable(upsertResults).orElseThrow(() -> new ModuleException("Something went wrong while retrieving results from Salesforce",
                                                                               SalesforceErrorType.INVALID_RESPONSE))
    ).collect(Collectors.toList());

    final UpsertResultMapper upsertResultMapper = new UpsertResultMapper();
    // The mapper turns partner results into connector results, and element 0 matches the single
    // record sent.
    final org.mule.extension.salesforce.api.core.UpsertResult upsertResult = upsertResultMapper.map(listOfResults).get(0);

    // isEmpty treats both a null and an empty error collection as success.
    if (!CollectionUtils.isEmpty(upsertResult.getErrors())) {
      // The errors are copied into a new ArrayList before being handed to the exception.
      throw new ResultException(new ArrayList<>(upsertResult.getErrors()), "The attempted operation failed.",
                                SalesforceErrorType.FAULTY_RESPONSE);
    } else {
      // The created flag tells callers whether the upsert inserted a new record or updated one
      // matched on the external id field.
      return new SimpleUpsertResult(upsertResult.getId(), upsertResult.isCreated());
    }
  }

  @Override
  public SimpleResult deleteRecord(String id,
                                   Map<String, Object> requestHeaders,
                                   ReadTimeoutParams readTimeoutParams) {

    connectorLogger.trace(ConnectorLogger.TraceKeywords.ENTERING, "deleteRecord");

    // Validate preconditions
    checkIdPreconditions(id);
    // Runs after the id check, so a null or empty id is reported as INVALID_INPUT before any
    // header problem and before any remote call.
    coreService.validateRequestHeadersPreconditions(requestHeaders);

    final String[] ids = {id};
    // Delete takes ids rather than SObjects, so no conversion step is needed and the id goes
    // straight into a one-element array.
    final DeleteResult[] deleteResult = executeOverPartnerClient(partnerConnection -> partnerConnection
        .delete(ids), requestHeaders, readTimeoutParams);

    // Same guard as the other operations, protecting the [0] accesses below.
    if (deleteResult == null || deleteResult.length == 0){
      throw new ModuleException("Something went wrong while retrieving results from Salesforce",
                                SalesforceErrorType.INVALID_RESPONSE);
    }

    final List<org.mule.extension.salesforce.api.core.Error> errors = ResultMapperUtil.map(deleteResult[0].getErrors());

    if (CollectionUtils.isNotEmpty(errors)) {
      throw new ResultException(errors, "The attempted operation failed.",
                                SalesforceErrorType.FAULTY_RESPONSE);
    } else {
      // Returns the id reported by the delete result.
      return new SimpleResult(deleteResult[0].getId());
    }
  }

  /**
   * Rejects null and "" with INVALID_INPUT, but a whitespace-only id such as " " passes and
   * reaches the delete call.
   */
  private void checkIdPreconditions(String id) {
    if (id == null || id.isEmpty()){
      throw new ModuleException("Id cannot be null or empty", SalesforceErrorType.INVALID_INPUT);
    }
  }
}
