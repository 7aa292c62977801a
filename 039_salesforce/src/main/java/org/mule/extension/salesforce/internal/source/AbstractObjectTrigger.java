/*
 * Polls one object type for records and hands each one to the flow with its Id and a date
 * watermark. doStart opens the SOAP connection and fixes the since start point. Each poll then
 * describes the object to list its fields, builds a select query from the watermark, since and
 * subclass conditions, and pages through the results via SFPagingDelegate. Subclasses pick the
 * watermark field, the query command class and any extra where conditions. The polling runtime
 * passes the last stored watermark back in through PollContext.
 */
package org.mule.extension.salesforce.internal.source;

import com.sforce.soap.partner.DescribeSObjectResult;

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

  /**
   * The value under this key becomes the item id; a non-String value there fails the cast in
   * getId.
   */
  private static final String ID_FIELD = "Id";
  protected static final String WATERMARK_FIELD_CREATED = "CreatedDate";
  protected static final String WATERMARK_FIELD_MODIFIED = "LastModifiedDate";
  /**
   * Layout expected for since; createQuery throws a DateTimeParseException if since does not match
   * it.
   */
  private static final DateTimeFormatter MULE_DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  /**
   * Layout written into the query text, with .000+0000 appended after it, so since is read as UTC.
   */
  private static final DateTimeFormatter SFDC_DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

  @Parameter
  @MetadataKeyId(SObjectMetadataCategoryResolver.class)
  private String objectType;
  @Parameter
  @Optional
  private String since;

  /**
   * Filled with an empty header map in doStart, before poll or getFields read it.
   */
  private RequestHeaders requestHeaders;

  @Config
  private SalesforceConfiguration config;
  @Connection
  private ConnectionProvider<SOAPConnection> connectionProvider;
  /**
   * Opened in doStart and given back in doStop; every describe and page call in a poll uses it.
   */
  private SOAPConnection connection;
  private ServiceFactory serviceFactory = new ServiceFactory();

  @Override
  protected void doStart() throws MuleException {
    // The connection must be open before the first poll, because getFields and getPage both use
    // it.
    this.connection = connectionProvider.connect();
    requestHeaders = new RequestHeaders();
    requestHeaders.setHeaders(Collections.EMPTY_MAP);
    // An empty since defaults to the UTC start time in yyyy-MM-dd HH:mm:ss, so only records
    // after start are picked up.
    if (this.since == null || since.isEmpty()) {
      this.since = LocalDateTime.now(ZoneOffset.UTC).format(MULE_DATETIME_FORMAT);
    }
  }

  @Override
  protected void doStop() {
    this.connectionProvider.disconnect(connection);
  }

  @Override
  public void poll(PollContext<Map<String, Object>, Serializable> pollContext) {
    // The query is rebuilt on every poll, so the field list is described again each time.
    String query = createQuery(pollContext);
    SFPagingDelegate sfPagingDelegate = new SFPagingDelegateBuilder(config)
        .setQueryDefinition(query, Collections.emptyMap())
        .setQueryCmd(getQueryCmdClass())
        .setHeaders(requestHeaders).build();
    // Pages are read until an empty page is returned.
    for (List<Map<String, Object>> page = sfPagingDelegate.getPage(connection); !page.isEmpty();
         page = sfPagingDelegate.getPage(connection)) {
      // Each record becomes one item whose result is the record map itself, and whose watermark
      // and id come from its watermark and Id fields.
      page.forEach(entity -> pollContext.accept(item -> item.setResult(toResult(entity)).setWatermark(extractWatermark(entity))
          .setId(getId(entity))));
    }
  }

  /**
   * For NewObject on type T with fields Id and Name, this gives "select Id,Name from T where
   * CreatedDate >= w and CreatedDate > <since>.000+0000".
   */
  private String createQuery(final PollContext<Map<String, Object>, Serializable> pollContext) {
    final String fields = String.join(",", getFields(this.objectType));
    final StringBuilder queryBuilder = new StringBuilder().append("select ").append(fields)
        .append(" from ").append(this.objectType);

    final List<String> whereConditions = new ArrayList<>();

    // The watermark value is inserted into the query text exactly as read from the record. The
    // bound is inclusive: records at the watermark are read again and recognised as repeats by Id.
    pollContext.getWatermark()
        .ifPresent(w -> whereConditions.add(getWatermarkField() + " >= " + w));

    // initial value from the since parameter
    if (this.since != null) {
      // doStart leaves since non-null, so after a start this bound is added on every poll, next to
      // any watermark bound.
      final LocalDateTime fromDateTime = LocalDateTime.parse(this.since, MULE_DATETIME_FORMAT);
      whereConditions.add(getWatermarkField() + " > " + fromDateTime.format(SFDC_DATETIME_FORMAT) + ".000+0000");
    }

    // Subclass conditions come last, so they are joined after both date bounds.
    addExtraConditions(whereConditions);

    if (!whereConditions.isEmpty()) {
      queryBuilder.append(" where ");
      queryBuilder.append(String.join(" and ", whereConditions));
    }

    return queryBuilder.toString();
  }

  protected abstract void addExtraConditions(List<String> whereConditions);

  protected abstract Class getQueryCmdClass();

  protected abstract String getWatermarkField();

  private String getId(Map<String, Object> entity) {
    return (String) entity.get(ID_FIELD);
  }

  /**
   * The value is taken from the record as it is, with no conversion, and is null when the field is
   * absent.
   */
  private Serializable extractWatermark(Map<String, Object> entity) {
    return (Serializable) entity.get(getWatermarkField());
  }

  private Result<Map<String, Object>, Serializable> toResult(Map<String, Object> entity) {
    return Result.builder().output(entity).build();
  }

  /**
   * Makes one describe call and returns the name of every field it reports, in the order given.
   */
  private List<String> getFields(String entityType) {
    DescribeSObjectResult describeSObjectDTO = serviceFactory.metadataService(connection)
        .describeSObject(entityType, requestHeaders.getHeaders());
    return Stream.of(describeSObjectDTO.getFields())
        .map(fieldDTO -> fieldDTO.getName())
        .collect(Collectors.toList());
  }

  /**
   * Rejected items get no handling; nothing is logged or retried.
   */
  @Override
  public void onRejectedItem(Result<Map<String, Object>, Serializable> result, SourceCallbackContext sourceCallbackContext) {

  }


}
