/*
 * Carries out single-record create, update, upsert and delete calls over the Partner SOAP client.
 * Each method first logs entry and validates the request headers. It then wraps one record or id
 * in a one-element array and sends it through the inherited executeOverPartnerClient with the
 * headers and timeout. Finally it turns the first result into an id or a typed exception.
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
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.error.exception.service.ResultException;
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.mapper.ResultMapperUtil;
import org.mule.extension.salesforce.internal.mapper.UpsertResultMapper;
import org.mule.extension.salesforce.internal.operation.citizen.SimpleResult;
import org.mule.extension.salesforce.internal.operation.citizen.SimpleUpsertResult;
import org.mule.extension.salesforce.internal.service.ForceWSCService;
import org.mule.runtime.extension.api.exception.ModuleException;

public class CitizenServiceImpl extends ForceWSCService implements CitizenService {

  /**
   * A single static logger is shared by every instance; each public method logs its entry at trace
   * level.
   */
  private static final ConnectorLogger connectorLogger = ConnectorLoggerImpl.newInstance(CitizenServiceImpl.class);
  /**
   * Built in the constructor from the same connection. It supplies the header validation and the
   * map-to-SObject conversion that the create, update and upsert methods use.
   */
  private final CoreServiceCitizenExtension coreService;

  public CitizenServiceImpl(ForceWSCConnection connection) {
    super(connection);
    coreService = new CoreServiceCitizenExtension(connection);
  }

  /**
   * Rejects only null and "" with INVALID_INPUT. A value such as " " passes, because only isEmpty
   * is checked.
   */
  private void checkIdPreconditions(String id) {
    if (id == null || id.isEmpty()) {
      throw new ModuleException("Id cannot be null or empty", SalesforceErrorType.INVALID_INPUT);
    }
  }

  @Override
  public SimpleResult createRecord(String objectType, Map<String, Object> data, Map<String, Object> requestHeaders,
                                   ReadTimeoutParams readTimeout) {
    connectorLogger.trace(ConnectorLogger.TraceKeywords.ENTERING, "createRecord");
    coreService.validateRequestHeadersPreconditions(requestHeaders);
    // Converts the field map into an SObject of the given type. The two nulls are passed for
    // toSObject's third and fourth parameters, and readTimeout is forwarded.
    SObject sObjectToCreate = coreService.toSObject(objectType, data, null, null, readTimeout);

    // The Partner API takes arrays, so the single record goes in a one-element array. Result index
    // 0 then corresponds to it.
    SObject[] sObjectsToCreate = {sObjectToCreate};

    SaveResult[] saveResults =
        executeOverPartnerClient(partnerConnection -> partnerConnection.create(sObjectsToCreate), requestHeaders, readTimeout);
    // Guards the saveResults[0] access below. A null or empty reply becomes INVALID_RESPONSE
    // rather than a NullPointerException or an index error.
    if (saveResults == null || saveResults.length == 0) {
      throw new ModuleException("Something went wrong while retrieving results from Salesforce",
                                SalesforceErrorType.INVALID_RESPONSE);
    }

    // Only the first result is inspected. Any mapped error makes the whole call fail with
    // FAULTY_RESPONSE and carries the list in the exception.
    List<org.mule.extension.salesforce.api.core.Error> errors = ResultMapperUtil.map(saveResults[0].getErrors());
    if (CollectionUtils.isNotEmpty(errors)) {
      throw new ResultException(errors, "The attempted operation failed.", SalesforceErrorType.FAULTY_RESPONSE);
    }

    // On success the caller gets only the id Salesforce assigned to the new record.
    return new SimpleResult(saveResults[0].getId());
  }

  @Override
  public SimpleResult updateRecord(String objectType, Map<String, Object> data, Map<String, Object> requestHeaders,
                                   ReadTimeoutParams readTimeout) {
    connectorLogger.trace(ConnectorLogger.TraceKeywords.ENTERING, "updateRecord");
    coreService.validateRequestHeadersPreconditions(requestHeaders);
    // Same conversion as in createRecord. The update target is identified by whatever the map
    // supplies, since no id is passed separately.
    SObject sObjectToUpdate = coreService.toSObject(objectType, data, null, null, readTimeout);

    SObject[] sObjectsToUpdate = {sObjectToUpdate};

    SaveResult[] saveResults =
        executeOverPartnerClient(partnerConnection -> partnerConnection.update(sObjectsToUpdate), requestHeaders, readTimeout);
    // Same null/empty guard as createRecord, protecting the index-0 access.
    if (saveResults == null || saveResults.length == 0) {
      throw new ModuleException("Something went wrong while retrieving results from Salesforce",
                                SalesforceErrorType.INVALID_RESPONSE);
    }

    // Errors on the first result fail the call with FAULTY_RESPONSE.
    List<org.mule.extension.salesforce.api.core.Error> errors = ResultMapperUtil.map(saveResults[0].getErrors());
    if (CollectionUtils.isNotEmpty(errors)) {
      throw new ResultException(errors, "The attempted operation failed.", SalesforceErrorType.FAULTY_RESPONSE);
    }

    return new SimpleResult(saveResults[0].getId());
  }

  @Override
  public SimpleUpsertResult upsertRecord(String objectType, String externalIdFieldName, Map<String, Object> data,
                                         Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout) {
    connectorLogger.trace(ConnectorLogger.TraceKeywords.ENTERING, "upsertRecord");
    coreService.validateRequestHeadersPreconditions(requestHeaders);

    SObject sObjectToUpsert = coreService.toSObject(objectType, data, null, null, readTimeout);
    SObject[] sObjectsToUpsert = {sObjectToUpsert};

    // externalIdFieldName goes straight to the client as the matching field. It is not checked
    // here for null or empty.
    UpsertResult[] upsertResults =
        executeOverPartnerClient(partnerConnection -> partnerConnection.upsert(externalIdFieldName, sObjectsToUpsert),
                                 requestHeaders, readTimeout);

    if (upsertResults == null || upsertResults.length == 0) {
      throw new ModuleException("Something went wrong while retrieving results from Salesforce",
                                SalesforceErrorType.INVALID_RESPONSE);
    } else {
      // The array is turned into a List because UpsertResultMapper.map takes a list. One record
      // was sent, so get(0) below reads its result.
      List<UpsertResult> listOfResults = Stream.of(Optional.ofNullable(upsertResults)
          .orElseThrow(() -> new ModuleException("Something went wrong while retrieving results from Salesforce",
                                                 SalesforceErrorType.INVALID_RESPONSE)))
          .collect(Collectors.toList());

      UpsertResultMapper upsertResultMapper = new UpsertResultMapper();
      org.mule.extension.salesforce.api.core.UpsertResult upsertResult = upsertResultMapper.map(listOfResults).get(0);

      // The mapped errors are copied into a new ArrayList to build the exception. An empty or null
      // error collection means success.
      if (!CollectionUtils.isEmpty(upsertResult.getErrors())) {
        throw new ResultException(new ArrayList<>(upsertResult.getErrors()), "The attempted operation failed.",
                                  SalesforceErrorType.FAULTY_RESPONSE);
      }

      // Returns both the id and whether Salesforce reported the record as created rather than
      // updated.
      return new SimpleUpsertResult(upsertResult.getId(), upsertResult.isCreated());
    }
  }

  @Override
  public SimpleResult deleteRecord(String id, Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout) {
    connectorLogger.trace(ConnectorLogger.TraceKeywords.ENTERING, "deleteRecord");
    // The id check runs before header validation and before any remote call. A missing id
    // therefore always yields INVALID_INPUT.
    checkIdPreconditions(id);
    coreService.validateRequestHeadersPreconditions(requestHeaders);

    // One-element array, as the delete call takes a batch of ids.
    String[] ids = {id};

    DeleteResult[] deleteResults =
        executeOverPartnerClient(partnerConnection -> partnerConnection.delete(ids), requestHeaders, readTimeout);
    if (deleteResults == null || deleteResults.length == 0) {
      throw new ModuleException("Something went wrong while retrieving results from Salesforce",
                                SalesforceErrorType.INVALID_RESPONSE);
    }

    // As with the save results, only the first delete result is examined for errors.
    List<org.mule.extension.salesforce.api.core.Error> errors = ResultMapperUtil.map(deleteResults[0].getErrors());
    if (CollectionUtils.isNotEmpty(errors)) {
      throw new ResultException(errors, "The attempted operation failed.", SalesforceErrorType.FAULTY_RESPONSE);
    }

    // Returns the id reported in the delete result.
    return new SimpleResult(deleteResults[0].getId());
  }
}
