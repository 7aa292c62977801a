package org.mule.extension.salesforce.internal.service;

import com.sforce.soap.partner.sobject.SObject;
import com.garletia.connectors.commons.template.service.ConnectorService;
import com.sforce.soap.partner.QueryResult;
import com.sforce.ws.ConnectionException;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.core.LeadConvertRequest;
import org.mule.extension.salesforce.api.core.LeadConvertResult;
import org.mule.extension.salesforce.api.core.MergeResult;
import org.mule.extension.salesforce.api.core.Result;
import org.mule.extension.salesforce.api.core.UpsertResult;
import org.mule.extension.salesforce.api.param.MergeRecord;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.api.search.SearchResult;
import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.api.utility.FindDuplicatesResult;
import org.mule.extension.salesforce.api.utility.GetDeletedResult;
import org.mule.extension.salesforce.api.utility.GetUpdatedResult;
import org.mule.extension.salesforce.api.utility.GetUserInfoResult;
import org.mule.extension.salesforce.api.utility.ResetPasswordResult;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.IQueryCmd;
import org.mule.runtime.api.bulk.BulkOperationResult;

/**
 * Suppresses only the IDE's Javadoc reference inspection for this interface; javac ignores the
 * value. The methods below each issue a single call and take their own ReadTimeoutParams.
 * queryMore is the only method that declares the checked ConnectionException, so callers paging
 * through results must handle it. publishStreamingChannel takes its additional parameters as a
 * String, whereas the other methods take a Map. The two nonPaginatedQuery overloads differ only in
 * whether the query comes from a type string with query parameters or from an IQueryCmd.
 */
@SuppressWarnings("JavadocReference")
public interface CoreService extends ConnectorService {

  /**
   * Create one or more new individual objects of the same type. With creates, the inserted objects must not include the
   * {@code sf:Id} element for the target object(s).
   * This method adds one or more new individual objects of the same type to your organization’s data.
   *
   * <p>
   * For more info about {@code create()} please see the docs at:
   * <a href=
   * "https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_create.htm">https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_create.htm</a>
   * </p>
   *
   * @param type Create in which {@code type}(s).
   * @param records A reference to the list of objects.
   * @param parameters Additional parameters
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link BulkOperationResult} of {@link Result} items produced by the {@code create()} operation.
   */
  BulkOperationResult<Result> create(final String type,
                                     List<Map<String, Object>> records,
                                     Map<String, Object> parameters,
                                     final ReadTimeoutParams readTimeout);

  /**
   * Update individual objects in your organization’s data. Note that you must set the {@code fieldsToNull} property of the sObject
   * to an array of name(s) of the field(s) you wish to null.
   * For more info about {@code update()} please see the docs at:
   * <a href=
   * "https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_update.htm">https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_update.htm</a>
   *
   * @param type update in which {@code type}(s).
   * @param records list of {@code sObject} objects to update. Each sObject
   * must include an ID value for the member object corresponding to the record to be updated.
   * @param parameters Additional parameters
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link BulkOperationResult} of {@link Result} items produced by the {@code update()} operation.
   */
  BulkOperationResult<Result> update(final String type,
                                     List<Map<String, Object>> records,
                                     Map<String, Object> parameters,
                                     final ReadTimeoutParams readTimeout);

  /**
   * Upsert individual records in your organization’s data. Note that you must set the {@code fieldsToNull} property of the sObject
   * to an array of name(s) of the field(s) you wish to null.
   * <p>
   * For more info about {@code upsert()} please see the docs at:
   * <a href=
   * "https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_upsert.htm">https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_upsert.htm</a>
   * </p>
   *
   * @param type upsert in which {@code type}(s).
   * @param externalIdField name of the external ID field.
   * @param records list of {@code sObject} objects to upsert.
   * @param parameters Additional parameters
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link BulkOperationResult} of {@link UpsertResult} items produced by the {@code upsert()} operation.
   */
  BulkOperationResult<UpsertResult> upsert(String type, String externalIdField, List<Map<String, Object>> records,
                                           Map<String, Object> parameters, final ReadTimeoutParams readTimeout);

  /**
   * Merge up to three records of the same object type into one of the records.
   *
   * For more info about {@code merge()} please see the docs at:
   * <a href=
   * "https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_merge.htm">https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_merge.htm</a>
   *
   * @param type object's name of the type which will be merged.
   * @param ids IDs of up to two records to be deleted after the {@code master} record is merged.
   * @param mainRecordId Master object record.
   * @param parameters Additional parameters
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link MergeResult} produced by the {@code merge()} operation.
   */
  MergeResult merge(String type, List<String> ids, Map<String, Object> mainRecordId, Map<String, Object> parameters,
                    final ReadTimeoutParams readTimeout);

  /**
   * Merge multiple records of the same object type into other records.
   *
   * For more info about {@code merge()} please see the docs at:
   * <a href=
   * "https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_merge.htm">https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_merge.htm</a>
   *
   * @param mergeRecords {@link List} of {@link MergeRecord}
   * @param parameters Additional parameters
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link List} of {@link MergeResult} produced by the merge operations.
   */
  List<MergeResult> multipleMerge(List<MergeRecord> mergeRecords, Map<String, Object> parameters,
                                  final ReadTimeoutParams readTimeout);

  /**
   * Delete individual records from your organization’s data.
   * For more info about {@code delete()} please see the docs at:
   * <a href=
   * "https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_delete.htm">https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_delete.htm</a>
   *
   * @param recordIds IDs of the records to delete.
   * @param parameters Additional parameters
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link BulkOperationResult} of {@link Result} items produced by the {@code delete()} operation.
   */
  BulkOperationResult<Result> delete(List<String> recordIds, Map<String, Object> parameters,
                                     final ReadTimeoutParams readTimeout);

  /**
   * Retrieve individual records from your organization’s data.
   * For more info about {@code retrieve()} please see the docs at:
   * <a href=
   * "https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_retrieve.htm">https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_retrieve.htm</a>
   *
   * @param id id of the object which will be retrieved.
   * @param sobjectType Retrieve by which {@code type}(s).
   * @param fieldsToRetrieve fields to retrieve.
   * @param parameters Additional parameters
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link List} of retrieved records.
   */
  List<Map<String, Object>> retrieve(String id, List<String> sobjectType, List<String> fieldsToRetrieve,
                                     Map<String, Object> parameters, final ReadTimeoutParams readTimeout);

  /**
   * Converts a lead into an account, contact, or opportunity. You can also update and merge information with existing records
   * during the conversion process.
   * For more info about {@code convertLead()} please see the docs at:
   * <a href=
   * "https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_convertlead.htm">https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_convertlead.htm</a>
   *
   * @param request {@link LeadConvertRequest} contains details about what to convert.
   * @param parameters Additional parameters
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link LeadConvertResult} produced by the {@code convertLead()} operation.
   */
  LeadConvertResult convertLead(LeadConvertRequest request, Map<String, Object> parameters, final ReadTimeoutParams readTimeout);

  /**
   * Find duplicate records using ids as reference for duplicates detection logic.
   * 
   * @param recordsIds where existing records will be searched for duplicates.
   * @param parameters Additional parameters
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link FindDuplicatesResult} represent the result of findDuplicates operation.
   */
  List<FindDuplicatesResult> findDuplicatesByIds(List<String> recordsIds, Map<String, Object> parameters,
                                                 final ReadTimeoutParams readTimeout);

  /**
   * Find duplicate records using the supplied value to match records with existing ones by using the duplicate rules associated
   * with the object type.
   * For more info about {@code findDuplicates()} please see the docs at:
   * <a href=
   * "https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_finddupes.htm">https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_finddupes.htm</a>
   *
   * @param records that will be used as reference to find duplicated records.
   * @param duplicateRuleSelect name of the duplicate rule.
   * @param parameters Additional parameters
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link FindDuplicatesResult} represent the result of findDuplicates operation.
   */
  List<FindDuplicatesResult> findDuplicates(List<Map<String, Object>> records, String duplicateRuleSelect,
                                            Map<String, Object> parameters, final ReadTimeoutParams readTimeout);

  /**
   * Publishes a PushTopic.
   * For more info about {@code publishTopic()} please see the docs at:
   * <a href=
   * "https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_publishtopic.htm">https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_publishtopic.htm</a>
   *
   * @param name The name of the PushTopic.
   * @param query The query used to determine if the message is sent.
   * @param description The description of the PushTopic.
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link Result} represent the result of publish operation.
   */
  Result publishTopic(String name, String query, String description, final ReadTimeoutParams readTimeout);

  /**
   * Publishes a StreamingChannel.
   *
   * @param name The name of the StreamingChannel.
   * @param ownerId The id of the user who owns the channel.
   * @param description The description of the channel.
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link Result} representing the result of publishing the channel
   */
  Result publishStreamingChannel(String name, String ownerId, String description, final ReadTimeoutParams readTimeout);

  /**
   * Pushes generic streaming events.
   * 
   * @param events the events to push.
   * @param externalUserId external user id.
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link List} of {@link PushEventResult} for the pushed events.
   */
  List<PushEventResult> pushGenericEvent(List<GenericStreamingEvent> events, String externalUserId,
                                         final ReadTimeoutParams readTimeout);

  /**
   * Creates platform event message records.
   *
   * @param type {@link String} specifying the type of platform event.
   * @param fieldsByPosition {@link List} of event messages to publish.
   * @param parameters {@link Map} of additional parameters.
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link List} of {@link Result}
   */
  List<Result> publishPlatformEventMessages(String type, List<Map<String, Object>> fieldsByPosition, Map<String, Object> parameters,
                                            final ReadTimeoutParams readTimeout);

  /**
   * Retrieves data from specified objects.
   *
   * For more info about {@code query()} please see the docs at:
   * <a href=
   * "https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_query.htm">https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_query.htm</a>
   *
   * @param type the query to execute.
   * @param queryParams query parameters.
   * @param parameters Additional parameters
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link QueryResult} represent the result of the query operation.
   */
  QueryResult query(final String type, final Map<String, String> queryParams, final Map<String, Object> parameters,
                    final ReadTimeoutParams readTimeout);

  /**
   * Works like {@link #query}, except that the records are returned as maps instead of a paginated result.
   * 
   * @param type the query to execute.
   * @param queryParams query parameters.
   * @param parameters Additional parameters
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link List} of records resulting from the query operation.
   */
  SObject[] nonPaginatedQuery(final String type, final Map<String, String> queryParams,
                                              final Map<String, Object> parameters, final ReadTimeoutParams readTimeout);

  /**
   * Works like {@link #nonPaginatedQuery(String, Map, Map, ReadTimeoutParams)}, except that the query is built using a
   * {@link IQueryCmd} implementation.
   * 
   * @param queryCmd implementation of {@link IQueryCmd}
   * @param type the query to execute.
   * @param parameters Additional parameters
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link List} of records resulting from the query operation.
   */
  List<Map<String, Object>> nonPaginatedQuery(final org.mule.extension.salesforce.internal.operation.util.cmd.query.IQueryCmd queryCmd,
                                              String type, final Map<String, Object> parameters,
                                              final ReadTimeoutParams readTimeout);


  /**
   * Retrieves data from specified objects, whether or not they have been deleted.
   * For more info about {@code queryAll()} please see the docs at:
   * <a href=
   * "https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_queryall.htm">https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_queryall.htm</a>
   *
   * @param type the query to execute.
   * @param queryParams query parameters.
   * @param parameters Additional parameters
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link QueryResult} represent the result of the queryAll operation.
   */
  QueryResult queryAll(final String type, final Map<String, String> queryParams, final Map<String, Object> parameters,
                       final ReadTimeoutParams readTimeout);

  /**
   * Retrieves more rows of a previous query from the server.
   *
   * @param queryLocator query locator to refer to the query which records are being fetched.
   * @param parameters Additional parameters
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link QueryResult} represent the result of the query more operation.
   * @throws ConnectionException issue with the connection to perform the operation.
   */
  QueryResult queryMore(final String queryLocator, final Map<String, Object> parameters, final ReadTimeoutParams readTimeout)
      throws ConnectionException;

  /**
   * Executes a SOSL (Salesforce Object Search Language) search.
   * <p>
   * For more info about {@code search()} please see the docs at:
   * <a href=
   * "https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_search.htm">https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_search.htm</a>
   *
   * @param searchQuery SOSL (Salesforce Object Search Language) statement to evaluate.
   * @param queryParams query parameters.
   * @param parameters Additional parameters
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link SearchResult} represent the result of the search operation.
   */
  SearchResult search(final String searchQuery, final Map<String, String> queryParams, final Map<String, Object> parameters,
                      final ReadTimeoutParams readTimeout);

  /**
   * Retrieves personal information for the user associated with the current session
   *
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link GetUserInfoResult} associated the personal information with the current session.
   */
  GetUserInfoResult getUserInfo(final ReadTimeoutParams readTimeout);

  /**
   * Changes a user’s password to a system-generated value.
   * For more info about {@code resetPassword()} please see the docs at:
   * <a href="https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_resetpassword.htm">https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_calls_resetpassword.htm</a>
   *
   * @param userId ID of the user for which to reset the password.
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link ResetPasswordResult} represent the result of the resetPassword operation.
   */
  ResetPasswordResult resetPassword(final String userId, final ReadTimeoutParams readTimeout);

  /**
   * Retrieves the list of individual objects that have been created or updated within the given
   * timespan for the specified object.
   *
   * @param objectType the type of the object.
   * @param startTime the start of the timespam.
   * @param endTime the end of the timespan.
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link GetUpdatedResult} represent the result of the getUpdated operation.
   */
  GetUpdatedResult getUpdated(final String objectType, final LocalDateTime startTime, final LocalDateTime endTime,
                              final ReadTimeoutParams readTimeout);

  /**
   * Retrieves the list of individual objects that have been deleted within the given timespan for the
   * specified object.
   *
   * @param objectType the type of the object.
   * @param startTime the start of the timespam.
   * @param endTime the end of the timespan.
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link GetDeletedResult} represent the result of the getDeleted operation.
   */
  GetDeletedResult getDeleted(final String objectType, final LocalDateTime startTime, final LocalDateTime endTime,
                              final ReadTimeoutParams readTimeout);

  /**
   * Sets the password of the given user to the given value.
   *
   * @param userId ID of the user to be updated
   * @param newPassword the new password
   * @param readTimeout {@link ReadTimeoutParams}
   */
  void setPassword(final String userId, final String newPassword, final ReadTimeoutParams readTimeout);

  /**
   * Retrieves the current system timestamp (Coordinated Universal Time (UTC) time zone) from the API.
   *
   * @param readTimeout {@link ReadTimeoutParams}
   * @return {@link LocalDateTime} represent the result of the getServerTimestamp operation.
   */
  LocalDateTime getServerTimestamp(final ReadTimeoutParams readTimeout);

  /**
   * Changes the password of the currently logged-in user.
   *
   * @param oldPassword {@link String} contains the current password of the user.
   * @param newPassword {@link String} contains the new password of the user.
   * @param readTimeout {@link ReadTimeoutParams}
   */
  void changeOwnPassword(final String oldPassword, final String newPassword, final ReadTimeoutParams readTimeout);
}
