/*
 * Polls Salesforce for records of one object type whose watermark field lies past a start time and
 * at or past the last watermark the runtime recorded. doStart opens the connection and, when no
 * start time is given, takes the server's current time. poll builds a SOQL query that selects
 * every field of the type, reads the results page by page and hands each record to the runtime
 * with its Id and watermark value. Subclasses choose the watermark field, the query command and
 * any extra filter conditions.
 */
package org.mule.extension.salesforce.internal.source;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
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

/**
 * Polling source that queries objects of a type newer than a watermark field.
 */
public abstract class AbstractObjectSource extends PollingSource<Map<String, Object>, Serializable> {

  /**
   * Candidate watermark fields for subclasses: the record's creation time or its last modification
   * time.
   */
  protected static final String WATERMARK_FIELD_CREATED = "CreatedDate";
  protected static final String WATERMARK_FIELD_MODIFIED = "LastModifiedDate";

  private static final String ID_FIELD = "Id";

  /**
   * Format of the since parameter and of the stored server time; SFDC_DATETIME_FORMAT adds the T
   * separator used in SOQL datetime literals.
   */
  private static final DateTimeFormatter MULE_DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  private static final DateTimeFormatter SFDC_DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

  @Parameter
  @MetadataKeyId(SObjectMetadataResolver.class)
  private String objectType;

  @ParameterGroup(name = "Read timeout")
  @Summary("If defined, it overwrites values in configuration.")
  private ReadTimeoutParams readTimeoutParams;

  /**
   * Start time in yyyy-MM-dd HH:mm:ss; when blank, doStart replaces it with the server time, so it
   * is set for every poll.
   */
  @Parameter
  @Optional
  private String since;

  private RequestHeaders requestHeaders;

  @Config
  private SalesforceConfiguration config;

  @Connection
  private ConnectionProvider<SalesforceConnection> connectionProvider;

  /**
   * Opened in doStart and released in doStop; poll and getFields need it open.
   */
  private SalesforceConnection connection;

  @Override
  protected void doStart() throws MuleException {
    connection = connectionProvider.connect();

    requestHeaders = new RequestHeaders();
    requestHeaders.setHeaders(Collections.emptyMap());

    // Both null and empty count as unset; a value not in MULE_DATETIME_FORMAT fails later, when
    // createQuery parses it.
    if (since == null || since.isEmpty()) {
      since = connection.getCoreService().getServerTimestamp(readTimeoutParams).format(MULE_DATETIME_FORMAT);
    }
  }

  @Override
  protected void doStop() {
    connectionProvider.disconnect(connection);
  }

  @Override
  public void onRejectedItem(Result<Map<String, Object>, Serializable> result, SourceCallbackContext sourceCallbackContext) {

  }

  @Override
  public void poll(PollContext<Map<String, Object>, Serializable> pollContext) {
    // The query is rebuilt on each poll so it picks up the runtime's current watermark.
    final String query = createQuery(pollContext);

    final SFPagingDelegate sfPagingDelegate =
        new SFPagingDelegate(query, Collections.emptyMap(), OperationUtil.prepareHeaders(requestHeaders), readTimeoutParams,
                             getQueryCommand());

    // Each record carries its Id, which lets the runtime recognise repeats, and its watermark
    // field value, which the runtime passes back to bound the next poll. Pages are read until an
    // empty page is returned.
    for (List<Map<String, Object>> page = sfPagingDelegate.getPage(connection); !page.isEmpty();
         page = sfPagingDelegate.getPage(connection)) {
      page.forEach(entity -> {
        pollContext.accept(item -> item
            .setResult(toResult(entity))
            .setWatermark(extractWatermark(entity))
            .setId(getId(entity)));
      });
    }
  }

  /**
   * For objectType Account with fields Id and Name, watermark field LastModifiedDate, a stored
   * watermark W and since S, this yields select Id,Name from Account where LastModifiedDate >= W
   * and LastModifiedDate > S'.000+0000. Here S' is S rewritten with a T between date and time, and
   * any subclass conditions follow.
   */
  private String createQuery(PollContext<Map<String, Object>, Serializable> pollContext) {
    // Calls the metadata service on every poll to list all fields of the type.
    final String fields = String.join(",", getFields(this.objectType));
    StringBuilder queryBuilder = new StringBuilder().append("select ").append(fields).append(" from ").append(objectType);
    List<String> whereConditions = new ArrayList<>();
    // The watermark value is inserted into the SOQL text exactly as it came from the previous
    // records. The bound is inclusive: records at the watermark are read again and recognised as
    // repeats by their Id.
    pollContext.getWatermark().ifPresent(w -> whereConditions.add(getWatermarkField() + " >= " + w));

    // The since bound is added on every poll, alongside the watermark bound, so records at or
    // before the start time stay excluded.
    if (since != null) {
      LocalDateTime fromDateTime = LocalDateTime.parse(since, MULE_DATETIME_FORMAT);
      // The fixed suffix sets zero milliseconds and a +0000 offset.
      whereConditions.add(getWatermarkField() + " > " + fromDateTime.format(SFDC_DATETIME_FORMAT) + ".000+0000");
    }

    addExtraConditions(whereConditions);

    if (!whereConditions.isEmpty()) {
      queryBuilder.append(" where ");
      queryBuilder.append(String.join(" and ", whereConditions));
    }
    return queryBuilder.toString();
  }

  /**
   * Subclasses may append further SOQL conditions; each is joined to the rest with and.
   */
  protected abstract void addExtraConditions(List<String> conditions);

  protected abstract IQueryCmd getQueryCommand();

  /**
   * Must name a field the query selects, since its value becomes each record's watermark.
   */
  protected abstract String getWatermarkField();

  private String getId(Map<String, Object> entity) {
    return ((String) entity.get(ID_FIELD));
  }

  /**
   * The value is passed on as the query returned it and is later written into the next query
   * unchanged.
   */
  private Serializable extractWatermark(Map<String, Object> entity) {
    return (Serializable) entity.get(getWatermarkField());
  }

  private Result<Map<String, Object>, Serializable> toResult(Map<String, Object> entity) {
    return Result.<Map<String, Object>, Serializable>builder()
        .output(entity)
        .build();
  }

  private List<String> getFields(String entityType) {
    final DescribeSObjectResult describeSObjectResult = connection.getMetadataService().describeSObject(entityType,
                                                                                                        requestHeaders
                                                                                                            .getHeaders(),
                                                                                                        readTimeoutParams);
    return describeSObjectResult.getFields().stream().map(DescribeSObjectResult.Field::getName)
        .collect(Collectors.toList());
  }
}
