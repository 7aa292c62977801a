/*
 * Base polling source that on each poll queries every field of one Salesforce object type,
 * filtered by the stored watermark, a start time and subclass conditions, and emits each row with
 * its watermark and Id. Subclasses choose the watermark field, the query command class and any
 * extra conditions. doStart opens the connection, sets empty request headers and defaults the
 * start time, so it must run before poll, and doStop releases the connection.
 */
package org.mule.extension.salesforce.internal.source;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.ws.ConnectionException;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.operation.util.SFPagingDelegate;
import org.mule.extension.salesforce.internal.operation.util.builders.SFPagingDelegateBuilder;
import org.mule.extension.salesforce.internal.service.exception.handlers.UnexpectedErrorFaultHandler;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.PollContext;
import org.mule.runtime.extension.api.runtime.source.PollingSource;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;

public abstract class AbstractObjectTrigger extends PollingSource<Map<String, Object>, Serializable> {

  protected static final String WATERMARK_FIELD_CREATED = "CreatedDate";
  protected static final String WATERMARK_FIELD_MODIFIED = "LastModifiedDate";

  private static final String ID_FIELD = "Id";
  /**
   * Format the since parameter is parsed with; the second formatter writes the same instant in the
   * query's date-time form.
   */
  private static final DateTimeFormatter MULE_DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  private static final DateTimeFormatter SFDC_DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

  @Parameter
  @MetadataKeyId(SObjectMetadataCategoryResolver.class)
  private String objectType;

  /**
   * Start time in yyyy-MM-dd HH:mm:ss, read as UTC; when left empty, doStart sets it to the
   * current UTC time, so only records after startup are picked up.
   */
  @Parameter
  @Optional
  private String since;
  private RequestHeaders requestHeaders;

  @Config
  private SalesforceConfiguration config;

  @Connection
  private ConnectionProvider<SOAPConnection> connectionProvider;
  private SOAPConnection connection;

  /**
   * Supplies the metadata service that describes the object to list its fields.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  @Override
  protected void doStart() throws MuleException {
    connection = connectionProvider.connect();
    requestHeaders = new RequestHeaders();
    requestHeaders.setHeaders(Collections.emptyMap());

    if (since == null || since.isEmpty()) {
      since = LocalDateTime.now(ZoneOffset.UTC).format(MULE_DATETIME_FORMAT);
    }
  }

  @Override
  protected void doStop() {
    connectionProvider.disconnect(connection);
  }

  @Override
  public void poll(PollContext<Map<String, Object>, Serializable> pollContext) {

    // The query is rebuilt on every poll, since the watermark in its condition moves forward
    // between polls.
    String query = createQuery(pollContext);

    // A new paging delegate is built for each poll, so paging always starts at the first page of
    // the fresh query.
    SFPagingDelegate sfPagingDelegate =
        new SFPagingDelegateBuilder(config)
            .setQueryDefinition(query, Collections.emptyMap())
            .setQueryCmd(getQueryCmdClass())
            .setHeaders(requestHeaders)
            .build();

    // Each row's watermark field becomes its watermark, and its Id lets the poll context recognise
    // repeats. Pages are read until an empty page is returned.
    for (List<Map<String, Object>> page = sfPagingDelegate.getPage(connection); !page.isEmpty();
         page = sfPagingDelegate.getPage(connection)) {
      page.forEach(entity -> pollContext
          .accept(item -> item.setResult(toResult(entity))
              .setWatermark(extractWatermark(entity))
              .setId(getId(entity))));
    }
  }

  private String createQuery(PollContext<Map<String, Object>, Serializable> pollContext) {
    // Field names come from a describe call on each poll, so the select list follows the object's
    // current fields.
    String fields = String.join(",", getFields(objectType));

    StringBuilder queryBuilder = new StringBuilder()
        .append("select ").append(fields)
        .append(" from ").append(objectType);

    List<String> whereConditions = new ArrayList<>();

    // The comparison is inclusive, so rows carrying exactly the stored watermark are read again and
    // recognised as repeats by their Id.
    pollContext.getWatermark().ifPresent(w -> whereConditions.add(getWatermarkField() + " >= " + w));

    // After doStart this is never null, so the since condition is ANDed with the watermark
    // condition on every poll.
    if (since != null) {
      LocalDateTime fromDateTime = LocalDateTime.parse(since, MULE_DATETIME_FORMAT);
      // A since of the form yyyy-MM-dd HH:mm:ss becomes yyyy-MM-ddTHH:mm:ss.000+0000 at zero
      // offset. Any other format throws DateTimeParseException from parse.
      whereConditions.add(getWatermarkField() + " > " + fromDateTime.format(SFDC_DATETIME_FORMAT) + ".000+0000");
    }

    // Subclass conditions are joined with the others by "and", so they can only narrow the result.
    addExtraConditions(whereConditions);

    if (!whereConditions.isEmpty()) {
      queryBuilder.append(" where ");
      queryBuilder.append(String.join(" and ", whereConditions));
    }

    return queryBuilder.toString();
  }

  /**
   * Lets a subclass append further conditions; it may leave the list unchanged.
   */
  protected abstract void addExtraConditions(List<String> whereConditions);

  /**
   * Query command class given to the paging delegate.
   */
  protected abstract Class getQueryCmdClass();

  /**
   * Column read as each row's watermark and compared in the where clause.
   */
  protected abstract String getWatermarkField();

  /**
   * Rejected rows get no further handling; they are not queued again.
   */
  @Override
  public void onRejectedItem(Result<Map<String, Object>, Serializable> result, SourceCallbackContext sourceCallbackContext) {
    // nothing to do
  }

  private String getId(Map<String, Object> entity) {
    return (String) entity.get(ID_FIELD);
  }

  /**
   * The raw field value is stored as the watermark, and the next query appends its string form
   * directly after ">=".
   */
  private Serializable extractWatermark(Map<String, Object> entity) {
    return (Serializable) entity.get(getWatermarkField());
  }

  private Result<Map<String, Object>, Serializable> toResult(Map<String, Object> entity) {
    return Result.<Map<String, Object>, Serializable>builder().output(entity).build();
  }

  /**
   * A ConnectionException from the describe call is turned into the exception built by
   * UnexpectedErrorFaultHandler and thrown, which ends the poll.
   */
  private List<String> getFields(String entityType) {
    DescribeSObjectResult describeSObjectDTO = null;
    try {
      describeSObjectDTO = serviceFactory.metadataService(connection).describeSObject(entityType, requestHeaders.getHeaders());
    } catch (ConnectionException e) {
      throw new UnexpectedErrorFaultHandler(connection.getResourceOwnerId()).handle(e);
    }
    return Stream.of(describeSObjectDTO.getFields()).map(fieldDTO -> fieldDTO.getName()).collect(Collectors.toList());
  }
}
