/*
 * Polls a Salesforce object type for records whose watermark field lies past both the stored
 * watermark and a since bound, and hands each record to the poll context. doStart opens the
 * connection, sets empty request headers and fills in since from the server time when it is
 * missing; poll depends on that state, so it only works after doStart. Each poll builds a select
 * over every field the object describe reports, reads pages through SFPagingDelegate and accepts
 * each record with its watermark and Id. Subclasses choose the watermark field, the query command
 * and any extra where conditions.
 */
package org.mule.extension.salesforce.internal.source;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.logger.ConnectorLogger;
import org.mule.extension.salesforce.internal.logger.ConnectorLoggerImpl;
import org.mule.extension.salesforce.internal.metadata.SObjectMetadataResolver;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.operation.util.SFPagingDelegate;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.IQueryCmd;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.PollContext;
import org.mule.runtime.extension.api.runtime.source.PollingSource;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;

public abstract class AbstractObjectSource extends PollingSource<Map<String, Object>, Serializable> {

  private final ConnectorLogger logger = ConnectorLoggerImpl.newInstance(AbstractObjectSource.class);

  protected static final String WATERMARK_FIELD_CREATED = "CreatedDate";
  protected static final String WATERMARK_FIELD_MODIFIED = "LastModifiedDate";

  private static final String ID_FIELD = "Id";
  private static final DateTimeFormatter MULE_DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  private static final DateTimeFormatter SFDC_DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

  @Parameter
  @MetadataKeyId(value = SObjectMetadataResolver.class)
  private String objectType;

  @ParameterGroup(name = "Read timeout")
  @Summary("If defined, it overwrites values in configuration.")
  private ReadTimeoutParams readTimeoutParams;

  @Parameter
  @Optional
  private String since;

  private RequestHeaders requestHeaders;

  @Config
  private SalesforceConfiguration config;

  @Connection
  private ConnectionProvider<SalesforceConnection> connectionProvider;

  private SalesforceConnection connection;

  @Override
  protected void doStart() throws MuleException {
    logger.debug("Starting the object source");

    connection = connectionProvider.connect();
    requestHeaders = new RequestHeaders();
    // Headers start empty; getFields sends them to describeSObject and poll passes them through
    // OperationUtil.prepareHeaders.
    requestHeaders.setHeaders(Collections.emptyMap());

    // An empty since is treated like a missing one and replaced with the server timestamp in
    // yyyy-MM-dd HH:mm:ss, so after doStart since is never null or empty and the since bound is
    // added on every poll.
    if (since == null || since.isEmpty()) {
      since = connection.getCoreService().getServerTimestamp(readTimeoutParams).format(MULE_DATETIME_FORMAT);
      logger.debug("Assigning default values to optional parameters",
                   () -> ConnectorLoggerImpl.quickMap("since", since));
    }
  }

  @Override
  protected void doStop() {
    logger.debug("Stopping the object source");
    connectionProvider.disconnect(connection);
  }

  @Override
  public void poll(PollContext<Map<String, Object>, Serializable> pollContext) {
    String query = createQuery(pollContext);

    logger.debug("Object source is polling for more items", () -> ConnectorLoggerImpl.quickMap("query", query));

    SFPagingDelegate sfPagingDelegate =
        new SFPagingDelegate(query, Collections.emptyMap(), OperationUtil.prepareHeaders(requestHeaders),
                             readTimeoutParams, getQueryCommand());

    // Each record's watermark is its watermark field value, and its id is its "Id" field.
    // Pages are read until an empty page is returned.
    AtomicBoolean pageHadItems = new AtomicBoolean();
    // A local boolean can't be assigned from inside the lambda, so the flag lives in an
    // AtomicBoolean and is reset before each page.
    do {
      pageHadItems.set(false);
      sfPagingDelegate.getPage(connection)
          .forEach(entity -> {
            pageHadItems.set(true);
            pollContext.accept(item -> item.setResult(toResult(entity))
                .setWatermark(extractWatermark(entity))
                .setId(getId(entity)));
          });
    } while (pageHadItems.get());
  }

  @Override
  public void onRejectedItem(Result<Map<String, Object>, Serializable> result, SourceCallbackContext sourceCallbackContext) {
    // Rejected items are only logged at debug level with their output; nothing else is done with
    // them.
    logger.debug("Polling context item rejected", result::getOutput);
  }

  /**
   * Create a Salesforce query based on the object type and bounded by the watermark and since.
   */
  private String createQuery(PollContext<Map<String, Object>, Serializable> pollContext) {
    // Field names come from a describe call on every poll, joined by commas without spaces; for an
    // object X with fields Id and Name and a watermark w the result is "select Id,Name from X
    // where F >= w and F > S.000+0000", where F is the watermark field and S the converted since.
    String fields = String.join(",", getFields(objectType));
    StringBuilder queryBuilder =
        new StringBuilder()
            .append("select ")
            .append(fields)
            .append(" from ")
            .append(objectType);

    List<String> whereConditions = new ArrayList<>();
    // The watermark and since conditions both apply, joined by "and". Since is never cleared, so
    // it stays a lower bound on every poll. The watermark bound is inclusive: records at the
    // watermark are read again and recognised as repeats by their Id.
    pollContext.getWatermark().ifPresent(w -> whereConditions.add(getWatermarkField() + " >= " + w));
    if (since != null) {
      // since must match yyyy-MM-dd HH:mm:ss or parse throws DateTimeParseException; the value is
      // rewritten with a T separator and given zero milliseconds and a +0000 offset.
      LocalDateTime fromDateTime = LocalDateTime.parse(since, MULE_DATETIME_FORMAT);
      whereConditions.add(getWatermarkField() + " > " + fromDateTime.format(SFDC_DATETIME_FORMAT) + ".000+0000");
    }

    // Subclass conditions come after the watermark and since bounds and are joined with them by
    // and.
    addExtraConditions(whereConditions);

    if (!whereConditions.isEmpty()) {
      queryBuilder.append(" where ");
      queryBuilder.append(String.join(" and ", whereConditions));
    }

    return queryBuilder.toString();
  }

  /**
   * Subclasses add their own where clauses here; the list already holds the watermark and since
   * bounds.
   */
  protected abstract void addExtraConditions(List<String> conditions);

  protected abstract IQueryCmd getQueryCommand();

  /**
   * Names the record field used both in the where bounds and as each record's watermark value.
   */
  protected abstract String getWatermarkField();

  private Serializable extractWatermark(Map<String, Object> entity) {
    // Returns null when the record lacks the watermark field; the value is cast to Serializable,
    // so a non-serializable value throws ClassCastException.
    return (Serializable) entity.get(getWatermarkField());
  }

  private List<String> getFields(String entityType) {
    DescribeSObjectResult describeSObjectResult =
        connection.getMetadataService().describeSObject(entityType, requestHeaders.getHeaders(), readTimeoutParams);
    return describeSObjectResult.getFields().stream().map(DescribeSObjectResult.Field::getName)
        .collect(Collectors.toList());
  }

  private static String getId(Map<String, Object> entity) {
    // Records are identified by their Id field, which must be a String or the cast fails.
    return (String) entity.get(ID_FIELD);
  }

  private static Result<Map<String, Object>, Serializable> toResult(Map<String, Object> entity) {
    // The record map becomes the output with no attributes.
    return Result.<Map<String, Object>, Serializable>builder()
        .output(entity)
        .build();
  }
}
