/*
 * Four record operations (create, update, upsert and delete) follow the same path: log the inputs
 * at debug level, convert the request headers with OperationUtil.prepareHeaders, call the matching
 * method on the citizen service taken from the supplied connection, and return that service's
 * result as a map. The only state the methods share is the static logger, and no call depends on
 * an earlier one. Annotations on each method choose the resolvers that describe input and output
 * types and the provider of preview data. Every method is marked @Ignore, which tells the Mule SDK
 * to leave it out when it builds the extension model.
 */
package org.mule.extension.salesforce.internal.operation.citizen;

import static java.lang.String.format;

import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.UpsertCitizenMetadataKey;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.CitizenOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.metadata.SObjectMetadataResolver;
import org.mule.extension.salesforce.internal.metadata.citizen.CreateSObjectMetadataResolver;
import org.mule.extension.salesforce.internal.metadata.citizen.SObjectWithRequiredIdMetadataResolver;
import org.mule.extension.salesforce.internal.metadata.citizen.SimpleResultOutputResolver;
import org.mule.extension.salesforce.internal.metadata.citizen.UpsertSObjectMetadataResolver;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.sampledata.DeleteIdResultSampleDataProvider;
import org.mule.extension.salesforce.internal.sampledata.IdResultSampleDataProvider;
import org.mule.extension.salesforce.internal.sampledata.UpsertResultSampleDataProvider;
import org.mule.extension.salesforce.internal.service.citizen.CitizenServiceImpl;
import org.mule.runtime.extension.api.annotation.Ignore;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.sdk.api.annotation.data.sample.SampleData;

/**
 * Has no instance fields, so each operation's result depends only on its arguments and the
 * connection passed in.
 */
public class CitizenSidecarOperations {

  /**
   * The logger is created for CitizenServiceImpl rather than for this class, so debug lines from
   * these operations appear under that class's logger name.
   */
  private static final ConnectorLogger connectorLogger = ConnectorLoggerImpl.newInstance(CitizenServiceImpl.class);

  /**
   * The object type is the metadata key, so CreateSObjectMetadataResolver derives the record's
   * input type from it. SimpleResultOutputResolver declares the output shape, and
   * IdResultSampleDataProvider supplies preview data.
   */
  @Ignore
  @Throws(CitizenOperationErrorTypeProvider.class)
  @OutputResolver(output = SimpleResultOutputResolver.class)
  @SampleData(IdResultSampleDataProvider.class)
  public Map<String, Object> createRecord(@Connection SalesforceConnection connection,
                                          @MetadataKeyId(SObjectMetadataResolver.class) String objectType,
                                          @Content(
                                              primary = true) @TypeResolver(CreateSObjectMetadataResolver.class) final Map<String, Object> record,
                                          @ParameterGroup(name = "Request Headers") final RequestHeaders requestHeaders,
                                          @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    // format runs before debug is called, so the message, including the full record's string form,
    // is built on every call whatever the log level.
    connectorLogger.debug(format("Create operation was called with the following parameters: objectType %s ; record %s ; and request headers: %s",
                                 objectType, record, requestHeaders));

    // Headers are converted before the service call, and readTimeout is forwarded unchanged. The
    // service returns a SimpleResult, which is flattened into the map this operation outputs.
    final SimpleResult result =
        connection.getCitizenService().createRecord(objectType, record, OperationUtil.prepareHeaders(requestHeaders), readTimeout);
    return result.toMap();
  }

  /**
   * Matches createRecord except that the record's type comes from
   * SObjectWithRequiredIdMetadataResolver and the service's updateRecord is called.
   */
  @Ignore
  @Throws(CitizenOperationErrorTypeProvider.class)
  @OutputResolver(output = SimpleResultOutputResolver.class)
  @SampleData(IdResultSampleDataProvider.class)
  public Map<String, Object> updateRecord(@Connection SalesforceConnection connection,
                                          @MetadataKeyId(SObjectMetadataResolver.class) String objectType,
                                          @Content(
                                              primary = true) @TypeResolver(SObjectWithRequiredIdMetadataResolver.class) final Map<String, Object> record,
                                          @ParameterGroup(name = "Request Headers") final RequestHeaders requestHeaders,
                                          @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    // As in createRecord, the message is formatted eagerly with the whole record and headers.
    connectorLogger
        .debug(format("Update operation was called with the following objectType: %s; record: %s and request headers: %s",
                      objectType, record, requestHeaders));

    // Same flow as create: prepared headers and the optional timeout go to the service, and the
    // SimpleResult becomes a map.
    final SimpleResult result =
        connection.getCitizenService().updateRecord(objectType, record, OperationUtil.prepareHeaders(requestHeaders), readTimeout);
    return result.toMap();

  }

  /**
   * Both the object type and the external id field name come from one metadata key group.
   * UpsertSObjectMetadataResolver drives that key, the record's input type and the output type,
   * and UpsertResultSampleDataProvider supplies preview data.
   */
  @Ignore
  @Throws(CitizenOperationErrorTypeProvider.class)
  @OutputResolver(output = UpsertSObjectMetadataResolver.class)
  @SampleData(UpsertResultSampleDataProvider.class)
  public Map<String, Object> upsertRecord(@Connection SalesforceConnection connection,
                                          @ParameterGroup(
                                              name = "Object type") @MetadataKeyId(UpsertSObjectMetadataResolver.class) UpsertCitizenMetadataKey upsertCitizenMetadataKey,
                                          @Content(
                                              primary = true) @TypeResolver(UpsertSObjectMetadataResolver.class) final Map<String, Object> record,
                                          @ParameterGroup(name = "Request Headers") final RequestHeaders requestHeaders,
                                          @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    // Logs the two key parts separately, so the external id field appears in the debug line next
    // to the object type.
    connectorLogger
        .debug(format("Upsert operation was called with the following objectType: %s; external id: %s; record: %s and request headers: %s",
                      upsertCitizenMetadataKey.getObjectType(), upsertCitizenMetadataKey.getExternalIdFieldName(), record,
                      requestHeaders));

    // Unpacks the composite key into object type and external id field name before the call. The
    // result is a SimpleUpsertResult, not the SimpleResult used by the other operations.
    final SimpleUpsertResult result =
        connection.getCitizenService().upsertRecord(upsertCitizenMetadataKey.getObjectType(),
                                                    upsertCitizenMetadataKey.getExternalIdFieldName(),
                                                    record,
                                                    OperationUtil.prepareHeaders(requestHeaders),
                                                    readTimeout);
    return result.toMap();

  }

  /**
   * Takes only a record id and no object type, so there is no metadata key or input type resolver
   * here. The output shape is shared with create and update, but preview data comes from
   * DeleteIdResultSampleDataProvider.
   */
  @Ignore
  @Throws(CitizenOperationErrorTypeProvider.class)
  @OutputResolver(output = SimpleResultOutputResolver.class)
  @SampleData(DeleteIdResultSampleDataProvider.class)
  public Map<String, Object> deleteRecord(@Connection SalesforceConnection connection,
                                          @Content(
                                              primary = true) @DisplayName("Record To Delete Id") final String id,
                                          @ParameterGroup(name = "Request Headers") final RequestHeaders requestHeaders,
                                          @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {

    connectorLogger.debug(format("Delete record operation was called with the following id: %s and request headers: %s", id,
                                 requestHeaders));

    // The id is passed straight to the service with the prepared headers and timeout, and the
    // SimpleResult is returned as a map.
    final SimpleResult result =
        connection.getCitizenService().deleteRecord(id, OperationUtil.prepareHeaders(requestHeaders), readTimeout);
    return result.toMap();
  }
}
