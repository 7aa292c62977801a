/*
 * Implements the connector's core Salesforce operations as calls over a partner SOAP connection,
 * which run through the inherited executeOverPartnerClient with the caller's request headers and
 * read timeout. The one exception is generic streaming events, which are posted as JSON over HTTP.
 * Most write operations follow the same path: reject null headers, convert the input maps into
 * SObject arrays with toSObject, run one partner call, turn a null result array into an
 * INVALID_RESPONSE error, and translate native results through a mapper. toSObject turns nested
 * maps into related SObjects and resolves custom relationship names by describing the parent type,
 * caching that description in the reference-type map it is given. The non-paginated query variants
 * follow query locators through queryMore until the result reports done.
 */
package org.mule.extension.salesforce.internal.service;

import static java.lang.String.format;
import static java.lang.String.join;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.Base64.getDecoder;
import static java.util.Optional.ofNullable;
import static java.util.regex.Pattern.quote;
import static java.util.stream.Collectors.toCollection;
import static java.util.stream.Stream.of;
import static org.apache.commons.lang.StringUtils.containsIgnoreCase;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.INVALID_INPUT;
import static org.mule.extension.salesforce.internal.error.SalesforceErrorType.INVALID_RESPONSE;
import static org.mule.extension.salesforce.internal.service.util.SalesforceUtils.convertSObjectsToListOfMap;
import static org.mule.extension.salesforce.internal.service.util.SalesforceUtils.replacePlaceholders;
import static org.mule.runtime.http.api.HttpConstants.Method.POST;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.LeadConvert;
import com.sforce.soap.partner.MergeRequest;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.fault.ApiQueryFault;
import com.sforce.soap.partner.fault.InvalidQueryLocatorFault;
import com.sforce.soap.partner.sobject.ISObject;
import com.sforce.soap.partner.sobject.SObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.api.core.LeadConvertRequest;
import org.mule.extension.salesforce.api.core.LeadConvertResult;
import org.mule.extension.salesforce.api.core.MergeResult;
import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.api.core.UpsertResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.api.search.SearchResult;
import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.api.utility.FindDuplicatesResult;
import org.mule.extension.salesforce.api.utility.GetDeletedResult;
import org.mule.extension.salesforce.api.utility.GetUpdatedResult;
import org.mule.extension.salesforce.api.utility.GetUserInfoResult;
import org.mule.extension.salesforce.api.utility.ResetPasswordResult;
import org.mule.extension.salesforce.api.param.MergeRecord;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.IQueryCmd;
import org.mule.extension.salesforce.internal.error.exception.service.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.mapper.BulkOperationResultMapper;
import org.mule.extension.salesforce.internal.mapper.DeleteResultMapper;
import org.mule.extension.salesforce.internal.mapper.FindDuplicatesResultMapper;
import org.mule.extension.salesforce.internal.mapper.GetDeletedResultMapper;
import org.mule.extension.salesforce.internal.mapper.GetUpdatedResultMapper;
import org.mule.extension.salesforce.internal.mapper.GetUserInfoResultMapper;
import org.mule.extension.salesforce.internal.mapper.LeadConvertMapper;
import org.mule.extension.salesforce.internal.mapper.MergeResultMapper;
import org.mule.extension.salesforce.internal.mapper.ResetPasswordResultMapper;
import org.mule.extension.salesforce.internal.mapper.SaveResultMapper;
import org.mule.extension.salesforce.internal.mapper.SearchResultMapper;
import org.mule.extension.salesforce.internal.mapper.UpsertResultMapper;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets executeOverPartnerClient and getConnection from ForceWSCService; the only per-instance
 * field this class adds is the Gson instance used by pushGenericEvent.
 */
public class CoreServiceImpl extends ForceWSCService implements CoreService {

  private static final Logger logger = LoggerFactory.getLogger(CoreServiceImpl.class);

  /**
   * Sent as its own header name next to Content-Type in pushGenericEvent, with the value UTF-8.
   */
  private static final String CHARSET = "charset";
  private static final String APPLICATION_JSON = "application/json";
  /**
   * The %s receives the topic name only after escapeSoqlLiteral, so a quote inside the name stays
   * part of the string literal instead of ending it.
   */
  private static final String TOPIC_QUERY = "SELECT Id FROM PushTopic WHERE Name = '%s'";
  private static final String STREAMING_CHANNEL_QUERY = "SELECT Id FROM StreamingChannel WHERE Name = '%s'";
  private static final String DESCRIPTION = "Description";
  /**
   * Reserved input key: toSObject reads its value, a List or String[], as names of fields to clear
   * rather than as a field value.
   */
  private static final String FIELDS_TO_NULL_ATTR = "fieldsToNull";
  /**
   * Together with the __c postfix, selects which described fields resolveTypeName records: the
   * relationship name must end in __r and the field name in __c.
   */
  private static final String CUSTOM_REFERENCE_POSTFIX = "__r";
  private static final String CUSTOM_OBJECT_POSTFIX = "__c";

  /**
   * Attachment.Body and ContentVersion.VersionData are the only type and field pairs that
   * isAttachement treats as binary content.
   */
  private static final String BODY = "Body";
  private static final String CONTENT_VERSION = "ContentVersion";
  private static final String VERSION_DATA = "VersionData";
  private static final String ATTACHMENT = "Attachment";
  /**
   * Thrown through SalesforceException by getAttachementValue when a binary field holds something
   * other than an InputStream, byte[] or Base64 String.
   */
  private static final String ATTACHMENT_EXCEPTION =
      "The attachment body has an incorrect type. " + "Expected byte[] or InputStream";

  private static final String CONTENT_TYPE = "Content-Type";
  private static final String ACCEPT = "Accept";
  private static final String AUTHORIZATION = "Authorization";

  /**
   * Default Gson settings; it serializes the outgoing event list and parses the push response into
   * PushEventResult objects.
   */
  private final Gson objectMapper = new GsonBuilder().create();

  public CoreServiceImpl(ForceWSCConnection connection) {
    super(connection);
  }

  /**
   * Creates all records in one partner call and returns one Result per SaveResult, in the order of
   * the returned array, wrapped as a bulk result.
   */
  @Override
  public BulkOperationResult<Result> create(String sObjectType, List<Map<String, Object>> data,
                                            Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout) {
    // validate request headers
    checkRequestHeadersPreconditions(requestHeaders);

    // map from list of maps to native sobject
    SObject[] sObjectsToCreate = mapListOfMapToSObject(sObjectType, data, readTimeout);

    // execute over partner client
    SaveResult[] saveResults = executeOverPartnerClient(partnerConnection -> {
      // The lambda captures the array that has already been converted, so a conversion failure is
      // raised as INVALID_INPUT before any request is sent.
      return partnerConnection.create(sObjectsToCreate);
    }, requestHeaders, readTimeout);

    // convert from array to a list
    List<SaveResult> listOfResults = Stream.of(ofNullable(saveResults)
        .orElseThrow(() -> new ModuleException("Something went wrong while retrieving results from Salesforce",
                                               INVALID_RESPONSE)))
        .collect(Collectors.toList());

    // map to create result
    SaveResultMapper saveResultMapper = new SaveResultMapper();
    BulkOperationResultMapper<Result> bulkOperationResultMapper = new BulkOperationResultMapper<>();

    // SaveResultMapper turns each native SaveResult into a Result, then BulkOperationResultMapper
    // wraps that list as the bulk operation result.
    return bulkOperationResultMapper.map(saveResultMapper.map(listOfResults));
  }

  /**
   * Same pipeline as create, but the converted records are sent through the partner update call in
   * one request.
   */
  @Override
  public BulkOperationResult<Result> update(String sObjectType, List<Map<String, Object>> data,
                                            Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout) {
    // validate request headers
    checkRequestHeadersPreconditions(requestHeaders);

    // map from list of maps to native sobject
    SObject[] sObjectsToUpdate = mapListOfMapToSObject(sObjectType, data, readTimeout);

    // execute over partner client
    SaveResult[] saveResults = executeOverPartnerClient(partnerConnection -> {
      return partnerConnection.update(sObjectsToUpdate);
    }, requestHeaders, readTimeout);

    // convert from array to a list
    List<SaveResult> listOfResults = Stream.of(ofNullable(saveResults)
        .orElseThrow(() -> new ModuleException("Something went wrong while retrieving results from Salesforce",
                                               INVALID_RESPONSE)))
        .collect(Collectors.toList());

    // map to update result
    SaveResultMapper saveResultMapper = new SaveResultMapper();
    BulkOperationResultMapper<Result> bulkOperationResultMapper = new BulkOperationResultMapper<>();

    return bulkOperationResultMapper.map(saveResultMapper.map(listOfResults));
  }

  /**
   * Same pipeline as create; externalIdFieldName is passed to the partner upsert as the field used
   * to match incoming records against existing ones.
   */
  @Override
  public BulkOperationResult<UpsertResult> upsert(String sObjectType, String externalIdFieldName, List<Map<String, Object>> data,
                                                  Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout) {
    // validate request headers
    checkRequestHeadersPreconditions(requestHeaders);

    // map from list of maps to native sobject
    SObject[] sObjectsToUpsert = mapListOfMapToSObject(sObjectType, data, readTimeout);

    // execute over partner client
    com.sforce.soap.partner.UpsertResult[] upsertResults = executeOverPartnerClient(partnerConnection -> {
      return partnerConnection.upsert(externalIdFieldName, sObjectsToUpsert);
    }, requestHeaders, readTimeout);

    // convert from array to a list
    List<com.sforce.soap.partner.UpsertResult> listOfResults = Stream.of(ofNullable(upsertResults)
        .orElseThrow(() -> new ModuleException("Something went wrong while retrieving results from Salesforce",
                                               INVALID_RESPONSE)))
        .collect(Collectors.toList());

    // map to upsert result
    UpsertResultMapper upsertResultMapper = new UpsertResultMapper();
    BulkOperationResultMapper<UpsertResult> bulkOperationResultMapper = new BulkOperationResultMapper<>();

    // UpsertResultMapper converts the native results into the API UpsertResult type before they
    // are wrapped as a bulk result.
    return bulkOperationResultMapper.map(upsertResultMapper.map(listOfResults));
  }

  /**
   * Merges the records listed in ids into a master record built from data, sending exactly one
   * MergeRequest and returning only its result.
   */
  @Override
  public MergeResult merge(String sObjectType, List<String> ids, Map<String, Object> data, Map<String, Object> requestHeaders,
                           ReadTimeoutParams readTimeout) {
    // validate request headers
    checkRequestHeadersPreconditions(requestHeaders);

    // A null or empty id list fails here, before the master record is converted or anything is
    // sent.
    if (CollectionUtils.isEmpty(ids)) {
      throw new ModuleException("Given IDs fields contain at least one invalid/missing IDs field.", INVALID_INPUT);
    }

    // A null or empty field map is rejected as well, since the master record is built entirely
    // from it.
    if (MapUtils.isEmpty(data)) {
      throw new ModuleException("Given fields contain at least one invalid/missing field.", INVALID_INPUT);
    }

    // map data to single SObject instance
    SObject masterRecord = mapToSObject(sObjectType, data, null, readTimeout);

    // create merge request and assign master record instance
    MergeRequest mergeRequest = new MergeRequest();
    // The master record is converted with no parent type, so nested relationship keys are resolved
    // against sObjectType.
    mergeRequest.setMasterRecord(masterRecord);
    // These ids name the records merged into the master; they are copied into an array in list
    // order.
    mergeRequest.setRecordToMergeIds(ids.toArray(new String[0]));

    // execute over partner client
    com.sforce.soap.partner.MergeResult[] mergeResults = executeOverPartnerClient(partnerConnection -> {
      return partnerConnection.merge(new MergeRequest[] {mergeRequest});
    }, requestHeaders, readTimeout);

    // check for null or empty result list
    if (ArrayUtils.isNotEmpty(mergeResults)) {
      MergeResultMapper mergeResultMapper = new MergeResultMapper();
      // Only the first element is read, because the request array holds a single MergeRequest.
      return mergeResultMapper.map(mergeResults[0]);
    }

    // Reached when the partner returns null or an empty array.
    throw new ModuleException("Something went wrong while retrieving results from Salesforce", INVALID_RESPONSE);
  }

  /**
   * Merges each record in turn, as {@link #merge} does, and returns the results in the same order.
   */
  @Override
  public List<MergeResult> multipleMerge(List<MergeRecord> mergeRecords, Map<String, Object> parameters,
                                         ReadTimeoutParams readTimeout) {
    // Each record goes through merge separately, so each one is validated and sent on its own;
    // when one fails, the exception ends the loop, the results collected so far are not returned,
    // and the records merged before it have already been sent.
    List<MergeResult> results = new ArrayList<>();
    for (MergeRecord mergeRecord : mergeRecords) {
      results.add(merge(mergeRecord.getType(), mergeRecord.getIds(), mergeRecord.getMasterRecord(), parameters, readTimeout));
    }
    return results;
  }

  /**
   * Reads the given fields of the given records; unlike the write operations, requestHeaders is
   * not null-checked here and goes straight to executeOverPartnerClient.
   */
  @Override
  public List<Map<String, Object>> retrieve(String sObjectType, List<String> ids, List<String> fields,
                                            Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout) {
    if (CollectionUtils.isEmpty(ids)) {
      throw new ModuleException("Malformed ids on retrieve, you must specify at least one record id", INVALID_INPUT);
    }

    if (CollectionUtils.isEmpty(fields)) {
      throw new ModuleException("Malformed fieldList on retrieve, you must specify at least one field for which to retrieve values",
                                INVALID_INPUT);
    }

    // The partner retrieve takes one comma-separated field list; for example, fields [Id, Name]
    // become "Id,Name".
    String fiedsCommaDelimited = join(",", fields);
    String[] idsToRetrieve = ids.toArray(new String[0]);

    // execute over partner client
    SObject[] sObjects = executeOverPartnerClient(partnerConnection -> {
      return partnerConnection.retrieve(fiedsCommaDelimited, sObjectType, idsToRetrieve);
    }, requestHeaders, readTimeout);

    // check for null or empty result list
    if (ArrayUtils.isNotEmpty(sObjects)) {
      // Each returned SObject is converted into a map by convertSObjectsToListOfMap.
      return convertSObjectsToListOfMap(sObjects);
    }

    // Reached for a null or empty array, so a retrieve that matches no records also ends here.
    throw new ModuleException("Something went wrong while retrieving results from Salesforce", INVALID_RESPONSE);
  }

  /**
   * Deletes records by id in one partner call and returns one Result per DeleteResult, wrapped as
   * a bulk result.
   */
  @Override
  public BulkOperationResult<Result> delete(List<String> ids, Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout) {
    // validate request headers
    checkRequestHeadersPreconditions(requestHeaders);

    // validate ids
    checkIdsPreconditions(ids);

    // convert list to array
    String[] idsList = ids.toArray(new String[0]);

    // execute over partner client
    DeleteResult[] deleteResults = executeOverPartnerClient(partnerConnection -> {
      return partnerConnection.delete(idsList);
    }, requestHeaders, readTimeout);

    // convert from array to a list
    List<DeleteResult> listOfResults = Stream.of(ofNullable(deleteResults)
        .orElseThrow(() -> new ModuleException("Something went wrong while retrieving results from Salesforce",
                                               INVALID_RESPONSE)))
        .collect(Collectors.toList());

    // map to delete result
    DeleteResultMapper deleteResultMapper = new DeleteResultMapper();
    BulkOperationResultMapper<Result> bulkOperationResultMapper = new BulkOperationResultMapper<>();

    return bulkOperationResultMapper.map(deleteResultMapper.map(listOfResults));
  }

  /**
   * One LeadConvertMapper is used in both directions: it builds the native LeadConvert from the
   * request and converts the native result back.
   */
  @Override
  public LeadConvertResult convertLead(LeadConvertRequest leadConvertRequest, Map<String, Object> requestHeaders,
                                       ReadTimeoutParams readTimeout) {
    // validate request headers
    checkRequestHeadersPreconditions(requestHeaders);

    // Checked after the headers, so a call with null headers fails with NullPointerException even
    // when the request is also null.
    if (leadConvertRequest == null) {
      throw new ModuleException("Lead convert info cannot be null", INVALID_INPUT);
    }

    // map from salesforce lead convert request to partner lead convert
    LeadConvertMapper leadConvertMapper = new LeadConvertMapper();

    // execute over partner client
    com.sforce.soap.partner.LeadConvertResult[] leadConvertResults = executeOverPartnerClient(partnerConnection -> {
      // The request is mapped inside the lambda, so mapping runs within the
      // executeOverPartnerClient call rather than before it.
      return partnerConnection.convertLead(new LeadConvert[] {leadConvertMapper.map(leadConvertRequest)});
    }, requestHeaders, readTimeout);

    // check for single result to return
    if (leadConvertResults != null && leadConvertResults.length == 1 && leadConvertResults[0] != null) {
      // Exactly one non-null result is required; a null array, an empty array, more than one
      // element or a null element all fall through to INVALID_RESPONSE.
      return leadConvertMapper.map(leadConvertResults[0]);
    }

    throw new ModuleException("Something went wrong while retrieving results from Salesforce", INVALID_RESPONSE);
  }

  /**
   * Asks the partner API for duplicates of existing records by id; request headers are passed
   * through without a null check.
   */
  @Override
  public List<FindDuplicatesResult> findDuplicatesByIds(List<String> ids, Map<String, Object> requestHeaders,
                                                        ReadTimeoutParams readTimeout) {
    if (CollectionUtils.isEmpty(ids)) {
      throw new ModuleException("Given IDs fields contain at least one invalid/missing IDs field.", INVALID_INPUT);
    }

    // The ids are copied into an array in list order, and the mapper receives the native results
    // in the order they come back.
    String[] idsToSearchDuplicatesFor = ids.toArray(new String[0]);

    // execute over partner client
    com.sforce.soap.partner.FindDuplicatesResult[] apiResults = executeOverPartnerClient(partnerConnection -> {
      return partnerConnection.findDuplicatesByIds(idsToSearchDuplicatesFor);
    }, requestHeaders, readTimeout);

    // convert from array to a list
    List<com.sforce.soap.partner.FindDuplicatesResult> listOfResults = Stream
        .of(ofNullable(apiResults)
            .orElseThrow(() -> new ModuleException("Something went wrong while retrieving results from Salesforce",
                                                   INVALID_RESPONSE)))
        .collect(Collectors.toList());

    FindDuplicatesResultMapper findDuplicatesResultMapper = new FindDuplicatesResultMapper();
    return findDuplicatesResultMapper.map(listOfResults);
  }

  @Override
  public List<FindDuplicatesResult> findDuplicates(List<Map<String, Object>> criteria, String type,
                                                   Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout) {
    // Criteria are converted with the connection's referenced params and no parent type. A conversion
    // failure becomes an INVALID_INPUT error, and a null criteria list throws NullPointerException.
    ArrayList<SObject> sObjects = criteria.stream().map(criterion -> {
      try {
        return toSObject(type, criterion, getConnection().getReferencedParams(), null, readTimeout);
      } catch (SalesforceException e) {
        throw new ModuleException("Invalid request data", INVALID_INPUT, e);
      }
    }).collect(toCollection(ArrayList::new));

    // execute over partner client
    com.sforce.soap.partner.FindDuplicatesResult[] apiResults = executeOverPartnerClient(partnerConnection -> {
      // The criteria are converted before the call, so a malformed criterion fails as
      // INVALID_INPUT without sending anything.
      return partnerConnection.findDuplicates(sObjects.toArray(new SObject[sObjects.size()]));
    }, requestHeaders, readTimeout);

    // convert from array to a list
    List<com.sforce.soap.partner.FindDuplicatesResult> listOfResults =
        of(ofNullable(apiResults)
            .orElseThrow(() -> new ModuleException("Something went wrong while retrieving results from Salesforce",
                                                   INVALID_RESPONSE)))
            .collect(Collectors.toList());

    FindDuplicatesResultMapper findDuplicatesResultMapper = new FindDuplicatesResultMapper();
    return findDuplicatesResultMapper.map(listOfResults);
  }

  /**
   * Creates or updates the PushTopic named topicName. The lookup and the save run without request
   * headers, and the first SaveResult is mapped.
   */
  @Override
  public Result publishTopic(String topicName, String query, String description, ReadTimeoutParams readTimeout) {
    QueryResult result = executeOverPartnerClient(partnerConnection -> {
      return partnerConnection.query(String.format(TOPIC_QUERY, escapeSoqlLiteral(topicName)));
    }, null, readTimeout);

    SaveResult[] saveResults;
    // No existing topic means a new PushTopic is built with ApiVersion, Name, Query and an
    // optional Description.
    if (result.getSize() == 0) {
      SObject pushTopic = new SObject();
      pushTopic.setType("PushTopic");
      // The API version comes from the connection, so the topic is tied to the version the
      // connection uses.
      pushTopic.setField("ApiVersion", getConnection().getApiVersion());
      if (description != null) {
        pushTopic.setField(DESCRIPTION, description);
      }
      pushTopic.setField("Name", topicName);
      pushTopic.setField("Query", query);
      saveResults = executeOverPartnerClient(partnerConnection -> {
        return partnerConnection.create(new SObject[] {pushTopic});
      }, null, readTimeout);
    } else {
      // When several topics share the name, only the first returned record is updated.
      SObject oldTopic = result.getRecords()[0];
      // The update object carries only type, Id and the fields set below, so Name and ApiVersion
      // keep their stored values and the Description is left unchanged when description is null.
      SObject newTopic = new SObject();
      newTopic.setType(oldTopic.getType());
      newTopic.setId(oldTopic.getId());
      if (description != null) {
        newTopic.setField(DESCRIPTION, description);
      }
      newTopic.setField("Query", query);

      saveResults = executeOverPartnerClient(partnerConnection -> {
        return partnerConnection.update(new SObject[] {newTopic});
      }, null, readTimeout);
    }

    SaveResultMapper saveResultMapper = new SaveResultMapper();
    // Reads the first element without a null check, because a single record was sent in either
    // branch.
    return saveResultMapper.map(saveResults[0]);
  }

  /**
   * Creates or updates the StreamingChannel named channelName, using the same lookup-then-save
   * pattern as publishTopic, but a null save result becomes INVALID_RESPONSE.
   */
  @Override
  public Result publishStreamingChannel(String channelName, String ownerId, String description,
                                        ReadTimeoutParams readTimeout) {
    QueryResult result = executeOverPartnerClient(partnerConnection -> {
      return partnerConnection.query(String.format(STREAMING_CHANNEL_QUERY, escapeSoqlLiteral(channelName)));
    }, null, readTimeout);

    List<SaveResult> saveResults;
    if (result.getSize() == 0) {
      // Builds a new channel with Name and with Description and OwnerId only when they are given.
      SObject streamingChannel = createStreamingChannel(channelName, description, ownerId);

      SObject[] sObjects = {streamingChannel};
      SaveResult[] createResults = executeOverPartnerClient(partnerConnection -> partnerConnection.create(sObjects), null,
                                                            readTimeout);

      saveResults = Stream.of(ofNullable(createResults)
          .orElseThrow(() -> new ModuleException("Something went wrong while retrieving results from Salesforce",
                                                 INVALID_RESPONSE)))
          .collect(Collectors.toList());

    } else {
      // Updates the first matching channel with only the non-null Description and OwnerId; its
      // Name is not sent.
      SObject newChannel = updateStreamingChannel(result, description, ownerId);

      // update channel
      SObject[] sObjects = {newChannel};
      SaveResult[] updateResults = executeOverPartnerClient(partnerConnection -> partnerConnection.update(sObjects), null,
                                                            readTimeout);

      saveResults = Stream.of(ofNullable(updateResults)
          .orElseThrow(() -> new ModuleException("Something went wrong while retrieving results from Salesforce",
                                                 INVALID_RESPONSE)))
          .collect(Collectors.toList());
    }

    SaveResultMapper saveResultMapper = new SaveResultMapper();
    // Only one record was saved in either branch, so the first result is the one returned.
    return saveResultMapper.map(saveResults.get(0));
  }

  /**
   * Pushes generic events to a streaming channel through REST rather than the partner SOAP client,
   * and returns the parsed per-event results.
   */
  @Override
  public List<PushEventResult> pushGenericEvent(List<GenericStreamingEvent> events, String channelId,
                                                ReadTimeoutParams readTimeout) {
    String payload;
    try {
      // The events are wrapped in an object under the key pushEvents; for example, two events
      // become { "pushEvents": [{...},{...}]}.
      StringBuilder fullJsonString = new StringBuilder("{ \"pushEvents\": ");
      String jsonString = objectMapper.toJson(events);
      fullJsonString.append(jsonString).append("}");
      payload = fullJsonString.toString();
    } catch (JsonIOException e) {
      throw new InvalidRequestDataException("Invalid request data", e);
    }

    // The endpoint path is built from the connection's base URL, its API version and channelId,
    // ending in /push.
    String serviceUrl = format("%s/services/data/v%s/sobjects/StreamingChannel/%s/push", getConnection().getBaseUrl(),
                               getConnection().getApiVersion(), channelId);

    Map<String, String> headers = new HashMap<>();
    headers.put(CONTENT_TYPE, APPLICATION_JSON);
    headers.put(CHARSET, UTF_8.name());
    headers.put(ACCEPT, APPLICATION_JSON);
    // The partner session id is sent as a bearer token, so this REST call uses the same session as
    // the SOAP calls.
    headers.put(AUTHORIZATION, "Bearer " + getConnection().getSessionId());

    if (logger.isDebugEnabled()) {
      logger.debug(format("Sending Push Generic Events request to %s. Request payload is %s", serviceUrl, payload));
    }

    // The payload is encoded as UTF-8, matching the charset header set above.
    InputStream body = new ByteArrayInputStream(payload.getBytes(UTF_8));
    String result;

    try {
      // No request headers or query parameters from the caller are added; only the headers built
      // above are sent, with the caller's read timeout.
      HttpResponse httpResponse = getConnection().send(serviceUrl, POST, body, headers, null, readTimeout);

      // A response without an entity yields a null stream here instead of an exception.
      InputStream resultAsStream = ofNullable(httpResponse.getEntity()).map(HttpEntity::getContent).orElse(null);

      result = IOUtils.toString(resultAsStream, UTF_8);

    } catch (IOException ex) {
      // Send and read failures are both rethrown as SalesforceException.
      throw new SalesforceException(ex);
    }

    if (logger.isDebugEnabled()) {
      logger.debug(format("Received the following result: %s", result));
    }

    try {
      // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
      // PushEventResult objects rather than generic maps.
      Type listType = new TypeToken<List<PushEventResult>>() {}.getType();
      return objectMapper.fromJson(result, listType);
    } catch (JsonSyntaxException e) {
      throw new SalesforceException("Unable to deserialize objects from JSON.", e);
    }
  }

  /**
   * Publishes platform events by creating them as records whose type is platformEventName, and
   * returns the mapped results as a plain list rather than a bulk result.
   */
  @Override
  public List<Result> publishPlatformEventMessages(String platformEventName, List<Map<String, Object>> platformEventMessages,
                                                   Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout) {

    // validate request headers
    checkRequestHeadersPreconditions(requestHeaders);

    // map from list of maps to native sobject
    SObject[] sObjectsToCreate = mapListOfMapToSObject(platformEventName, platformEventMessages, readTimeout);

    // execute over partner client
    SaveResult[] saveResults = executeOverPartnerClient(partnerConnection -> {
      return partnerConnection.create(sObjectsToCreate);
    }, requestHeaders, readTimeout);

    // convert from array to a list
    List<SaveResult> listOfResults = Stream.of(ofNullable(saveResults)
        .orElseThrow(() -> new ModuleException("Something went wrong while retrieving results from Salesforce",
                                               INVALID_RESPONSE)))
        .collect(Collectors.toList());

    // map to create result
    SaveResultMapper saveResultMapper = new SaveResultMapper();

    return saveResultMapper.map(listOfResults);
  }

  /**
   * Runs the query and returns only its first page; callers follow the query locator with
   * queryMore for the rest.
   */
  @Override
  public QueryResult query(String salesforceQuery, Map<String, String> parameters, Map<String, Object> requestHeaders,
                           ReadTimeoutParams readTimeout) {

    // validate request headers
    checkRequestHeadersPreconditions(requestHeaders);

    // validate query and parameters
    checkQueryDefinitionPreconditions(salesforceQuery, parameters);

    // What is sent is the query text after replacePlaceholders has applied the parameters map.
    String soql = replacePlaceholders(salesforceQuery, parameters);

    QueryResult queryResult = executeOverPartnerClient(partnerConnection -> {
      try {
        return partnerConnection.query(soql);
      } catch (ApiQueryFault | InvalidQueryLocatorFault e) {
        throw new InvalidRequestDataException("Invalid request data", e);
      }
    }, requestHeaders, readTimeout);

    return ofNullable(queryResult)
        .orElseThrow(() -> new ModuleException("Something went wrong while retrieving results from Salesforce",
                                               INVALID_RESPONSE));
  }

  /**
   * Returns every page of the query as one array: the first page from query, then each further
   * page from queryMore until the result reports done.
   */
  @Override
  public SObject[] nonPaginatedQuery(String salesforceQuery, Map<String, String> parameters, Map<String, Object> requestHeaders,
                                     ReadTimeoutParams readTimeout) {
    // For example, "SELECT COUNT() FROM Account" becomes "SELECT count(Id) FROM Account" before it
    // is sent.
    salesforceQuery = resolveQuerySpecialCases(salesforceQuery);

    QueryResult qResult = query(salesforceQuery, parameters, requestHeaders, readTimeout);

    List<SObject> results = of(qResult.getRecords()).collect(Collectors.toList());

    // When the first page reports size 0, the paging loop is skipped and the first page's records
    // are returned as they are.
    if (qResult.getSize() > 0) {
      if (logger.isDebugEnabled()) {
        logger.debug("First call to query returned {} records.", qResult.getSize());
      }

      while (!qResult.isDone()) {
        // The same request headers are passed to every queryMore call.
        qResult = queryMore(qResult.getQueryLocator(), requestHeaders, readTimeout);

        if (logger.isDebugEnabled()) {
          logger.debug("Retrieved {} records.", qResult.getRecords().length);
        }
        results.addAll(of(qResult.getRecords()).collect(Collectors.toList()));
      }
    }
    return results.toArray(new SObject[] {});
  }

  /**
   * Runs the query that the command builds, follows its query locator to the last page and returns every record as a map.
   */
  @Override
  public List<Map<String, Object>> nonPaginatedQuery(IQueryCmd queryCmd, String type, Map<String, Object> parameters,
                                                     ReadTimeoutParams readTimeout) {
    // Passes this service, a new empty map and the parameters map to the command, which builds and
    // runs the first query.
    QueryResult qResult = queryCmd.query(this, type, new HashMap<>(), parameters, readTimeout);
    List<SObject> results = of(qResult.getRecords()).collect(Collectors.toList());
    while (!qResult.isDone()) {
      // Here the parameters map is passed as queryMore's request headers, so it must be non-null
      // whenever more than one page is fetched.
      qResult = queryMore(qResult.getQueryLocator(), parameters, readTimeout);
      results.addAll(of(qResult.getRecords()).collect(Collectors.toList()));
    }
    return convertSObjectsToListOfMap(results.toArray(new SObject[] {}));
  }

  /**
   * A null parameters map is reported before a blank query is; an empty map is allowed.
   */
  private void checkQueryDefinitionPreconditions(String query, Map<String, String> parameters) {
    if (parameters == null) {
      throw new ModuleException("Query definition's parameters cannot be null.", INVALID_INPUT);
    }

    if (StringUtils.isBlank(query)) {
      throw new ModuleException("Query string is missing!", INVALID_INPUT);
    }
  }

  /**
   * Same flow as query, but calls the partner queryAll, which also returns deleted and archived
   * records.
   */
  @Override
  public QueryResult queryAll(String salesforceQuery, Map<String, String> parameters, Map<String, Object> requestHeaders,
                              ReadTimeoutParams readTimeout) {

    // validate request headers
    checkRequestHeadersPreconditions(requestHeaders);

    // validate query and parameters
    checkQueryDefinitionPreconditions(salesforceQuery, parameters);

    String soql = replacePlaceholders(salesforceQuery, parameters);

    QueryResult queryResult = executeOverPartnerClient(partnerConnection -> {
      try {
        return partnerConnection.queryAll(soql);
      } catch (ApiQueryFault | InvalidQueryLocatorFault e) {
        throw new InvalidRequestDataException("Invalid request data", e);
      }
    }, requestHeaders, readTimeout);

    return ofNullable(queryResult)
        .orElseThrow(() -> new ModuleException("Something went wrong while retrieving results from Salesforce",
                                               INVALID_RESPONSE));
  }

  /**
   * Fetches the next page for a query locator. Headers are checked before the locator, so null
   * headers fail even when no call would be made.
   */
  @Override
  public QueryResult queryMore(String queryLocator, Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout) {
    // validate request headers
    checkRequestHeadersPreconditions(requestHeaders);

    QueryResult queryResult = null;

    // A null or blank locator returns an empty result marked done, without calling Salesforce, so
    // paging loops end at this point.
    if (StringUtils.isBlank(queryLocator)) {
      QueryResult emptyResult = new QueryResult();

      emptyResult.setDone(true);
      emptyResult.setQueryLocator(null);
      emptyResult.setSize(0);
      emptyResult.setRecords(new ISObject[] {});

      return emptyResult;
    }

    queryResult = executeOverPartnerClient(partnerConnection -> {
      try {
        return partnerConnection.queryMore(queryLocator);
      } catch (ApiQueryFault | InvalidQueryLocatorFault e) {
        throw new InvalidRequestDataException("Invalid request data", e);
      }
    }, requestHeaders, readTimeout);

    return ofNullable(queryResult)
        .orElseThrow(() -> new ModuleException("Something went wrong while retrieving results from Salesforce",
                                               INVALID_RESPONSE));
  }

  /**
   * Runs a search built from template and parameters; the null and blank checks follow the same
   * order as for queries.
   */
  @Override
  public SearchResult search(String template, Map<String, String> parameters, Map<String, Object> requestHeaders,
                             ReadTimeoutParams readTimeout) {
    // validate request headers
    checkRequestHeadersPreconditions(requestHeaders);

    if (parameters == null) {
      throw new ModuleException("Search parameters cannot be null", INVALID_INPUT);
    }

    if (StringUtils.isBlank(template)) {
      throw new ModuleException("Search string is missing!", INVALID_INPUT);
    }

    String soql = replacePlaceholders(template, parameters);

    // execute over partner client
    com.sforce.soap.partner.SearchResult searchResult = executeOverPartnerClient(partnerConnection -> {
      return partnerConnection.search(soql);
    }, requestHeaders, readTimeout);

    // map partner search result to salesforce search result
    SearchResultMapper searchResultMapper = new SearchResultMapper();
    // A null result from the mapper is turned into INVALID_RESPONSE instead of being returned.
    return ofNullable(searchResultMapper.map(searchResult))
        .orElseThrow(() -> new ModuleException("Something went wrong while retrieving results from Salesforce",
                                               INVALID_RESPONSE));
  }

  /**
   * Fetches information about the session's user; no request headers are sent.
   */
  @Override
  public GetUserInfoResult getUserInfo(ReadTimeoutParams readTimeout) {
    // execute over partner client
    com.sforce.soap.partner.GetUserInfoResult getUserInfoResult = executeOverPartnerClient(partnerConnection -> {
      return partnerConnection.getUserInfo();
    }, null, readTimeout);

    // map partner result to salesforce result
    GetUserInfoResultMapper getUserInfoResultMapper = new GetUserInfoResultMapper();
    return getUserInfoResultMapper.map(getUserInfoResult);
  }

  @Override
  public ResetPasswordResult resetPassword(String userId, ReadTimeoutParams readTimeout) {
    // execute over partner client
    com.sforce.soap.partner.ResetPasswordResult resetPasswordResult = executeOverPartnerClient(partnerConnection -> {
      // Because Optional.orElse evaluates its argument first, getUserInfo is called on every
      // invocation; its user id is used only when userId is null.
      return partnerConnection.resetPassword(ofNullable(userId).orElse(partnerConnection.getUserInfo().getUserId()));
    }, null, readTimeout);

    // map partner result to salesforce result
    ResetPasswordResultMapper resetPasswordResultMapper = new ResetPasswordResultMapper();
    return resetPasswordResultMapper.map(resetPasswordResult);
  }

  @Override
  public GetUpdatedResult getUpdated(String type, LocalDateTime start, LocalDateTime end, ReadTimeoutParams readTimeout) {
    // Both bounds are required and start must not be after end; equal bounds pass the check.
    if (start == null || end == null || start.isAfter(end)) {
      throw new ModuleException("Given fields contain at least one invalid/missing field.", INVALID_INPUT);
    }

    // execute over partner client
    com.sforce.soap.partner.GetUpdatedResult getUpdatedResult = executeOverPartnerClient(partnerConnection -> {
      // Each LocalDateTime is read as UTC wall time, so 10:00 is sent as 10:00 UTC whatever the
      // JVM's default zone is.
      return partnerConnection.getUpdated(type, GregorianCalendar.from(start.atZone(ZoneOffset.UTC)),
                                          GregorianCalendar.from(end.atZone(ZoneOffset.UTC)));
    }, null, readTimeout);

    // map partner result to salesforce result
    GetUpdatedResultMapper getUpdatedResultMapper = new GetUpdatedResultMapper();
    return getUpdatedResultMapper.map(getUpdatedResult);
  }

  @Override
  public GetDeletedResult getDeleted(String type, LocalDateTime start, LocalDateTime end, ReadTimeoutParams readTimeout) {
    // Same bound rules as getUpdated: both required and start not after end.
    if (start == null || end == null || start.isAfter(end)) {
      throw new ModuleException("Given fields contain at least one invalid/missing field.", INVALID_INPUT);
    }

    // execute over partner client
    com.sforce.soap.partner.GetDeletedResult getDeletedResult = executeOverPartnerClient(partnerConnection -> {
      // As in getUpdated, the bounds are read as UTC wall times before the call.
      return partnerConnection.getDeleted(type, GregorianCalendar.from(start.atZone(ZoneOffset.UTC)),
                                          GregorianCalendar.from(end.atZone(ZoneOffset.UTC)));
    }, null, readTimeout);

    // map partner result to salesforce result
    GetDeletedResultMapper getDeletedResultMapper = new GetDeletedResultMapper();
    return getDeletedResultMapper.map(getDeletedResult);
  }

  /**
   * The partner result is discarded; only an exception signals failure.
   */
  @Override
  public void setPassword(String userId, String newPassword, ReadTimeoutParams readTimeout) {
    // execute over partner client
    executeOverPartnerClient(partnerConnection -> {
      return partnerConnection.setPassword(userId, newPassword);
    }, null, readTimeout);
  }

  @Override
  public LocalDateTime getServerTimestamp(ReadTimeoutParams readTimeout) {
    // execute over partner client
    return executeOverPartnerClient(partnerConnection -> {
      // The server time is converted to UTC and its zone is dropped, so callers receive UTC wall
      // time.
      return partnerConnection.getServerTimestamp().getTimestamp().toInstant().atZone(ZoneOffset.UTC).toLocalDateTime();
    }, null, readTimeout);
  }

  @Override
  public void changeOwnPassword(String oldPassword, String newPassword, ReadTimeoutParams readTimeout) {
    // execute over partner client
    executeOverPartnerClient(partnerConnection -> {
      // As with setPassword, the result is ignored and only exceptions report failure.
      return partnerConnection.changeOwnPassword(oldPassword, newPassword);
    }, null, readTimeout);
  }

  /**
   * Rewrites every count(), in any letter case, to count(Id) and leaves other queries unchanged.
   */
  private String resolveQuerySpecialCases(String query) {
    if (containsIgnoreCase(query, "count()")) {
      // quote makes the parentheses match literally, and (?i) makes the match case-insensitive,
      // mirroring the containsIgnoreCase test above.
      return query.replaceAll("(?i)" + quote("count()"), "count(Id)");
    }
    return query;
  }

  // escapes a value placed inside a quoted SOQL string literal
  private static String escapeSoqlLiteral(String value) {
    // Backslashes are doubled before quotes are escaped; for example, O'Brien becomes O\'Brien. In
    // the other order the backslash added before a quote would be doubled again, and the quote
    // would stop being escaped.
    return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "\\'");
  }

  private SObject createStreamingChannel(String channelName, String description, String ownerId) {
    // create a new streaming channel instance
    SObject streamingChannel = new SObject();

    // set type, description (if any), ownerId (if any), and name
    streamingChannel.setType("StreamingChannel");
    if (description != null) {
      streamingChannel.setField(DESCRIPTION, description);
    }
    if (ownerId != null) {
      streamingChannel.setField("OwnerId", ownerId);
    }
    streamingChannel.setField("Name", channelName);

    // The Id is left unset, so the partner create call assigns one.
    return streamingChannel;
  }

  private SObject updateStreamingChannel(QueryResult result, String description, String ownerId) {
    // Only the first matching record is used, matching the create-or-update choice in
    // publishStreamingChannel.
    SObject oldChannel = result.getRecords()[0];
    SObject newChannel = new SObject();
    newChannel.setType(oldChannel.getType());
    newChannel.setId(oldChannel.getId());
    if (description != null) {
      newChannel.setField(DESCRIPTION, description);
    }
    if (ownerId != null) {
      newChannel.setField("OwnerId", ownerId);
    }
    return newChannel;
  }

  /**
   * Converts every map to a top-level SObject of the given type and turns any SalesforceException
   * into an INVALID_INPUT ModuleException.
   */
  private SObject[] mapListOfMapToSObject(String type, List<Map<String, Object>> data, ReadTimeoutParams readTimeout) {
    SObject[] sObjectsToCreate;
    try {
      sObjectsToCreate = toSObjectList(type, data, getConnection().getReferencedParams(), readTimeout);
    } catch (SalesforceException e) {
      throw new ModuleException("Input data does not have the right structure so it can not be converted to SObject.",
                                INVALID_INPUT, e);
    }
    return sObjectsToCreate;
  }

  /**
   * Single-record form of mapListOfMapToSObject, with the same conversion error handling;
   * parentType affects only how relationship keys are resolved.
   */
  private SObject mapToSObject(String type, Map<String, Object> data, String parentType, ReadTimeoutParams readTimeoutParams) {
    SObject sObjectToCreate;
    try {
      sObjectToCreate = toSObject(type, data, getConnection().getReferencedParams(), parentType, readTimeoutParams);
    } catch (SalesforceException e) {
      throw new ModuleException("Input data does not have the right structure so it can not be converted to SObject.",
                                INVALID_INPUT, e);
    }
    return sObjectToCreate;
  }

  /**
   * Fails with NullPointerException, not ModuleException, so a null header map is not reported as
   * INVALID_INPUT.
   */
  private void checkRequestHeadersPreconditions(Map<String, Object> requestHeaders) {
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
  }

  private void checkIdsPreconditions(List<String> ids) {
    if (ids == null) {
      throw new ModuleException("Ids list cannot be null or empty", INVALID_INPUT);
    }
  }

  /**
   * Keeps input order, so result index i refers to data index i; each map is converted as a
   * top-level record with no parent type.
   */
  private SObject[] toSObjectList(String type, List<Map<String, Object>> objects,
                                  Map<String, Map<String, String>> refToObjNameMap, ReadTimeoutParams readTimeout)
      throws SalesforceException {
    SObject[] sobjects = new SObject[objects.size()];
    int s = 0;
    for (Map<String, Object> map : objects) {
      sobjects[s] = toSObject(type, map, refToObjNameMap, null, readTimeout);
      s++;
    }
    return sobjects;
  }

  /**
   * Builds one SObject from a map. For each entry the first matching rule applies: the
   * fieldsToNull key, nested map, binary attachment field, LocalDate, LocalDateTime,
   * ZonedDateTime, Long, and otherwise the raw value.
   */
  public SObject toSObject(String type, Map<String, Object> map, Map<String, Map<String, String>> referenceTypes,
                           String parentType, ReadTimeoutParams readTimeout)
      throws SalesforceException {

    SObject sObject = new SObject();
    // The type changes only when it is a relationship key under a known parent; top-level types
    // are used as given.
    sObject.setType(resolveTypeName(type, referenceTypes, parentType, readTimeout));
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      String key = entry.getKey();
      if (key.equals(FIELDS_TO_NULL_ATTR)) {
        // fields listed here are explicitly set to null
        List<String> fieldsToNull = getFieldsToNull(entry);
        sObject.setFieldsToNull(fieldsToNull.toArray(new String[0]));
        continue;
      }

      // A nested map becomes a child SObject whose type is resolved from its key, with the current
      // type as parent; for example, under a parent that has field Customer__c with relationship
      // Customer__r, the key Customer__r gets type Customer__c.
      if (entry.getValue() instanceof java.util.Map) {
        java.util.Map<Object, Object> value = (java.util.Map<Object, Object>) entry.getValue();
        sObject.setField(key, toSObject(key, toSObjectMap(value), referenceTypes, type, readTimeout));
        continue;
      }

      // Checked before the date and Long rules, so binary fields are converted to bytes whatever
      // their value type.
      if (isAttachement(type, key)) {
        sObject.setField(key, getAttachementValue(entry));
        continue;
      }

      if (entry.getValue() instanceof LocalDate) {
        // convert the value to something salesforce can understand
        LocalDate jodaDate = (LocalDate) entry.getValue();
        // The date becomes midnight in the JVM's default zone, so the stored instant depends on
        // the server's zone setting.
        Date dateValue = Date.from(jodaDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
        sObject.setField(key, dateValue);
        continue;
      }

      if (entry.getValue() instanceof LocalDateTime) {
        // convert the value to something salesforce can understand
        LocalDateTime jodaDateTime = (LocalDateTime) entry.getValue();
        // Unlike getUpdated, this reads the LocalDateTime in the JVM's default zone, not in UTC.
        GregorianCalendar calendar = GregorianCalendar.from(jodaDateTime.atZone(ZoneId.systemDefault()));
        sObject.setField(key, calendar);
        continue;

      }

      if (entry.getValue() instanceof ZonedDateTime) {
        // convert the value to something salesforce can understand
        GregorianCalendar calendar = GregorianCalendar.from((ZonedDateTime) entry.getValue());
        sObject.setField(key, calendar);
        continue;

      }

      if (entry.getValue() instanceof Long) {
        // Long values are sent as decimal strings, for example 42L as "42"; other numeric types
        // fall through unchanged.
        sObject.setField(key, String.valueOf(entry.getValue()));
        continue;
      }

      // any other value is set as is
      sObject.setField(key, entry.getValue());
    }
    return sObject;
  }

  /**
   * Reads an InputStream to the end, uses a byte[] as it is, and Base64-decodes a String;
   * java.util.Base64 throws IllegalArgumentException for invalid Base64, and null or any other
   * type raises SalesforceException.
   */
  private byte[] getAttachementValue(Map.Entry<String, Object> entry) {
    byte[] attachValue;
    if (entry.getValue() instanceof InputStream) {
      attachValue = org.mule.runtime.core.api.util.IOUtils.toByteArray((InputStream) entry.getValue());
    } else if (entry.getValue() instanceof byte[]) {
      attachValue = (byte[]) entry.getValue();
    } else if (entry.getValue() instanceof String) {
      attachValue = getDecoder().decode((String) entry.getValue());
    } else {
      throw new SalesforceException(ATTACHMENT_EXCEPTION);
    }
    return attachValue;
  }

  private boolean isAttachement(String type, String key) {
    // Both the type and the key must match exactly, including letter case.
    return ((ATTACHMENT.equals(type) && BODY.equals(key)) || (CONTENT_VERSION.equals(type) && VERSION_DATA.equals(key)));
  }

  private static List<String> getFieldsToNull(Map.Entry<String, Object> entry) {
    // A List is cast without checking its elements; any value that is neither a List nor a
    // String[] throws ClassCastException.
    return entry.getValue() instanceof List ? (List<String>) entry.getValue()
        : asList((String[]) entry.getValue());
  }

  /**
   * Only keys ending in __r and nested under a parent are resolved, by describing the parent once
   * and caching its relationship-to-field names in referenceTypes.
   */
  private String resolveTypeName(String type, Map<String, Map<String, String>> referenceTypes, String parentType,
                                 ReadTimeoutParams readTimeout) {
    String objectType = type;
    if (type.endsWith(CUSTOM_REFERENCE_POSTFIX) && parentType != null) {
      if (!referenceTypes.containsKey(parentType)) {
        // The empty entry is stored before the describe call, so if describe fails, later lookups
        // for this parent find the cached empty entry and keep their names unchanged.
        Map<String, String> sObjectDict = new HashMap<>();
        referenceTypes.put(parentType, sObjectDict);
        DescribeSObjectResult describeSObjectResult = executeOverPartnerClient(partnerConnection -> {
          return partnerConnection.describeSObject(parentType);
        }, null, readTimeout);

        // Keeps fields whose relationship name differs from the field name and ends in __r while
        // the field name ends in __c, so standard relationships are never added.
        of(describeSObjectResult.getFields())
            .filter(field -> field.getRelationshipName() != null && field.getName() != null &&
                !field.getRelationshipName().equals(field.getName()) &&
                field.getRelationshipName().endsWith(CUSTOM_REFERENCE_POSTFIX) &&
                field.getName().endsWith(CUSTOM_OBJECT_POSTFIX))
            .forEach(field -> {
              sObjectDict.put(field.getRelationshipName(), field.getName());
            });
      }
      Map<String, String> fd = referenceTypes.get(parentType);
      // A relationship name with no described match keeps its own name as the type.
      objectType = fd.containsKey(objectType) ? fd.get(objectType) : objectType;
    }
    return objectType;
  }

  private Map<String, Object> toSObjectMap(java.util.Map<Object, Object> map) {
    Map<String, Object> sObjectMap = new HashMap<>();
    for (Map.Entry<Object, Object> entry : map.entrySet()) {
      // Keys are converted with toString, so an Integer key 1 becomes "1"; when two keys share the
      // same string, the one visited last wins.
      sObjectMap.put(entry.getKey().toString(), entry.getValue());
    }
    return sObjectMap;
  }
}
