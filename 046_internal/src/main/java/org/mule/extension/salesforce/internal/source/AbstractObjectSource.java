/*
 * Builds a SOQL query over every field of the configured object type, runs it on each poll, and
 * hands each returned record to the poll context as an item, with the record's Id as the item id
 * and the subclass's watermark field as its watermark. doStart must run before poll because it
 * opens the connection, creates empty request headers and, when since is unset, fills it from the
 * server clock; doStop releases the connection. Subclasses choose the watermark field, the query
 * command and any extra where conditions. Results spanning several pages are followed through the
 * query locator until the result reports done.
 */
package org.mule.extension.salesforce.internal.source;

import static org.mule.extension.helpers.logger.ConnectorLoggerImpl.newInstance;
import static org.mule.extension.helpers.logger.ConnectorLoggerImpl.quickMap;
import static org.mule.extension.salesforce.internal.operation.util.OperationUtil.prepareHeaders;
import static org.mule.extension.salesforce.internal.service.util.SalesforceUtils.convertSObjectsToListOfMap;

import com.sforce.soap.partner.QueryResult;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mule.extension.helpers.logger.ConnectorLogger;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.metadata.SObjectMetadataResolver;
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
 * Polls Salesforce for new or modified objects.
 */
public abstract class AbstractObjectSource extends PollingSource<Map<String, Object>, java.io.Serializable> {

  private final ConnectorLogger logger = newInstance(AbstractObjectSource.class);

  protected static final String WATERMARK_FIELD_CREATED = "CreatedDate";
  protected static final String WATERMARK_FIELD_MODIFIED = "LastModifiedDate";
  private static final String ID_FIELD = "Id";
  private static final DateTimeFormatter MULE_DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  private static final DateTimeFormatter SFDC_DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
  /**
   * Read once when the class loads; only a value equal to "true", ignoring case, gives true, and
   * anything else, including an absent property, selects the plain toString watermark branch in
   * createQuery.
   */
  private static final boolean IGNORE_DISABLED = Boolean.parseBoolean(System.getProperty("mule.disableSdkComponentIgnore"));

  /**
   * The type of object to listen event for
   */
  @Parameter
  @MetadataKeyId(SObjectMetadataResolver.class)
  private String objectType;

  /**
   * Time outs
   */
  @ParameterGroup(name = "Read timeout")
  @Summary("If defined, it overwrites values in configuration.")
  private ReadTimeoutParams readTimeoutParams;

  /**
   * Must match the pattern yyyy-MM-dd HH:mm:ss, because createQuery parses it with
   * MULE_DATETIME_FORMAT on every poll and any other form makes each poll throw a
   * DateTimeParseException.
   */
  @Parameter
  @Optional
  private String since;

  /**
   * Created in doStart with an empty header map; the same object supplies headers for the describe
   * call and for both query and queryMore.
   */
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
    requestHeaders.setHeaders(Collections.emptyMap());

    // The default is written back into the field, so it stays fixed for the life of the source and
    // every later query keeps this lower bound alongside the watermark.
    if (since == null || since.isEmpty()) {
      // Default to the server's current time if none was assigned yet
      since = connection.getCoreService().getServerTimestamp(readTimeoutParams).format(MULE_DATETIME_FORMAT);
      logger.debug("Assigning default values to optional parameters", () -> quickMap("since", since));
    }
  }

  @Override
  protected void doStop() {
    logger.debug("Stopping the object source");
    connectionProvider.disconnect(connection);
  }

  @Override
  public void poll(PollContext<Map<String, Object>, java.io.Serializable> pollContext) {
    // The query is rebuilt on every poll, so a watermark recorded by the runtime from earlier
    // items narrows the next query.
    String query = createQuery(pollContext);
    logger.debug("Object source is polling for more items", () -> quickMap("query", query));
    QueryResult qResult =
        getQueryCommand().query(connection.getCoreService(), query, Collections.emptyMap(), prepareHeaders(requestHeaders),
                                readTimeoutParams);
    List<Map<String, Object>> entities = convertSObjectsToListOfMap(qResult.getRecords(), connection);
    entities.forEach(entity -> {
      // Each record becomes one poll item; extractWatermark and getId read the watermark field and
      // Id straight from the record map.
      pollContext.accept(item -> item.setResult(toResult(entity)).setWatermark(extractWatermark(entity)).setId(getId(entity)));
    });

    // Paging only starts when the first call reported records; the loop then fetches pages until
    // isDone, accepting each page's records the same way as the first.
    if (qResult.getSize() > 0) {
      logger.debug(String.format("First call to query returned %s records.", qResult.getSize()));

      while (!qResult.isDone()) {
        String queryLocator = qResult.getQueryLocator();
        logger.debug("Querying next page", () -> quickMap("queryLocator", queryLocator));
        // Each queryMore call uses the locator from the previous page, so pages must be fetched in
        // order.
        qResult = connection.getCoreService().queryMore(queryLocator, prepareHeaders(requestHeaders), readTimeoutParams);
        logger.debug(String.format("Retrieved %s records.", qResult.getRecords().length));
        entities = convertSObjectsToListOfMap(qResult.getRecords(), connection);

        entities.forEach(entity -> {
          pollContext.accept(item -> item.setResult(toResult(entity)).setWatermark(extractWatermark(entity)).setId(getId(entity)));
        });
      }
    }
  }

  @Override
  public void onRejectedItem(Result<Map<String, Object>, java.io.Serializable> result,
                             SourceCallbackContext sourceCallbackContext) {
    logger.debug("Polling context item rejected", result::getOutput);
  }

  /**
   * Joins all described field names, appends the watermark, since and subclass conditions with
   * "and". For example, with fields Id and Name on Account, watermark field LastModifiedDate, a
   * stored watermark w and a since value s, the query is "select Id,Name from Account where
   * LastModifiedDate > w and LastModifiedDate > s" followed by the SFDC form of s.
   */
  private String createQuery(PollContext<Map<String, Object>, java.io.Serializable> pollContext) {
    String fields = String.join(",", getFields(objectType));
    StringBuilder queryBuilder = new StringBuilder();
    queryBuilder.append("select ").append(fields).append(" from ").append(objectType);

    List<String> whereConditions = new ArrayList<>();
    // With the property set, a ZonedDateTime watermark is rewritten as a SOQL datetime ending in
    // ".000+0000", and both branches use >= so records sharing the watermark instant are fetched
    // again.
    if (IGNORE_DISABLED) {
      pollContext.getWatermark().ifPresent(watermark -> {
        if (watermark instanceof ZonedDateTime) {
          logger.debug("Watermark found as instanceof ZonedDateTime. Using expected format.");
          whereConditions
              .add(getWatermarkField() + " >= "
                  + ((ZonedDateTime) watermark).format(SFDC_DATETIME_FORMAT) + ".000+0000");
        } else {
          logger.debug("Watermark found NOT as instanceof ZonedDateTime. Using toString().");
          whereConditions.add(getWatermarkField() + " >= " + watermark);
        }
      });
    } else {
      logger.debug("Ignore is not disabled. Using natural toString().");
      pollContext.getWatermark().ifPresent(w -> whereConditions.add(getWatermarkField() + " > " + w));
    }

    // After doStart, since is never null or empty, so this bound is added to every query.
    if (since != null) {
      LocalDateTime fromDateTime = LocalDateTime.parse(since, MULE_DATETIME_FORMAT);
      whereConditions.add(getWatermarkField() + " > " + fromDateTime.format(SFDC_DATETIME_FORMAT) + ".000+0000");
    }
    // Subclass conditions come last and are joined with the others by "and", so they can only
    // narrow the result.
    addExtraConditions(whereConditions);

    if (!whereConditions.isEmpty()) {
      queryBuilder.append(" where ");
      queryBuilder.append(String.join(" and ", whereConditions));
    }

    return queryBuilder.toString();
  }

  /**
   * Subclasses append SOQL conditions, without the leading "where", to the given list.
   */
  protected abstract void addExtraConditions(List<String> conditions);

  /**
   * Supplies the command that runs the first page of the query; later pages use queryMore on the
   * core service.
   */
  protected abstract IQueryCmd getQueryCommand();

  /**
   * Names the datetime field used both as the SOQL lower bound and as each item's watermark.
   */
  protected abstract String getWatermarkField();

  /**
   * Returns null when the record has no value for the watermark field.
   */
  private Serializable extractWatermark(Map<String, Object> entity) {
    return (Serializable) entity.get(getWatermarkField());
  }

  /**
   * Asks the metadata service to describe the object on each call, so every poll makes one
   * describe request before querying.
   */
  private List<String> getFields(String entityType) {
    DescribeSObjectResult describeSObjectResult =
        connection.getMetadataService().describeSObject(entityType, requestHeaders.getHeaders(), readTimeoutParams);
    return describeSObjectResult.getFields().stream().map(DescribeSObjectResult.Field::getName).collect(Collectors.toList());
  }

  private static String getId(Map<String, Object> entity) {
    return (String) entity.get(ID_FIELD);
  }

  private static Result<Map<String, Object>, java.io.Serializable> toResult(Map<String, Object> entity) {
    return Result.builder().output(entity).build();
  }

}
