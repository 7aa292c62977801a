/*
 * Polls one Dynamics 365 entity type for records whose timestamp field is later than the last
 * point reached, and hands each record to the runtime as a separate item. doStart opens the
 * connection and sets the starting date from since or the current UTC time. Each poll builds a
 * filtered, ascending OData URL from that date or the stored watermark, then reads every page.
 * Subclasses supply only the timestamp field name, which is used both to filter and as the
 * watermark. Connectivity failures are passed to the poll context as connection exceptions; other
 * module errors propagate.
 */
package org.mule.extension.microsoftdynamics365.internal.source;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mule.extension.microsoftdynamics365.internal.config.Dynamics365Configuration;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;
import org.mule.extension.microsoftdynamics365.internal.metadata.RetrieveEntitiesByQueryMetadataResolver;
import org.mule.extension.microsoftdynamics365.internal.operation.Dynamics365StandardOperations;
import org.mule.extension.microsoftdynamics365.internal.operation.util.OperationUtil;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.util.ExceptionUtils;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.connectivity.oauth.AccessTokenExpiredException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.PollContext;
import org.mule.runtime.extension.api.runtime.source.PollingSource;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for Dynamics365 Object listeners
 *
 */
public abstract class AbstractObjectTrigger extends PollingSource<Map<String, Object>, Serializable> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractObjectTrigger.class);
    /**
     * Parses both since and each record's watermark value. The Z is matched as a literal and no
     * offset is applied, so values are held as UTC local times.
     */
    protected static final DateTimeFormatter MULE_DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
    /**
     * Page size requested from retrieveMultiple for every poll.
     */
    private static final int ITEMS_PER_PAGE = 2500;

    @Parameter
    @Optional
    @Summary("The required date format is 'yyyy-MM-dd'T'HH:mm:ss'Z'")
    protected String since;

    @Parameter
    @MetadataKeyId(RetrieveEntitiesByQueryMetadataResolver.class)
    private String entityType;

    /**
     * Lower bound for the next query; replaced by the stored watermark when one exists.
     */
    protected LocalDateTime actualDate;

    @Config
    protected Dynamics365Configuration config;

    @Connection
    protected ConnectionProvider<Dynamics365Connection> connectionProvider;

    /**
     * Opened in doStart, shared by every poll, and released in doStop.
     */
    protected Dynamics365Connection connection;

    protected void doStart() throws MuleException {
        this.connection = connectionProvider.connect();
        try {
            // A missing or empty since starts from the moment the source starts, so earlier
            // records are not emitted.
            if (since == null || since.isEmpty()) {
                this.actualDate = LocalDateTime.now(ZoneOffset.UTC);
            } else {
                this.actualDate = LocalDateTime.parse(since, MULE_DATETIME_FORMAT);
            }
        } catch (DateTimeParseException e) {
            // Releases the connection opened above before failing, so a start that cannot parse
            // since does not keep it open.
            connectionProvider.disconnect(connection);
            throw new DefaultMuleException("Invalid date format. The required format is 'yyyy-MM-dd'T'HH:mm:ss'Z'", e);
        }
    }

    protected void doStop() {
        connectionProvider.disconnect(connection);
    }

    @Override
    public void onRejectedItem(Result<Map<String, Object>, Serializable> result,
                               SourceCallbackContext sourceCallbackContext) {
        //Nothing to do here
    }

    protected abstract String getWatermarkField();

    @Override
    public void poll(PollContext<Map<String, Object>, Serializable> pollContext) {
        try {
            retrieveEntities(pollContext, entityType);

        } catch (URISyntaxException e) {
            logger.error(e.getMessage(), e);

        } catch (ModuleException e) {
            // Only a CONNECTIVITY error that wraps a ConnectionException becomes a connection
            // failure; any other module error is rethrown.
            java.util.Optional<Throwable> hasConnectionException = ExceptionUtils.extractCauseOfType(e, ConnectionException.class);
            if (e.getType().equals(Dynamics365ErrorType.CONNECTIVITY) && hasConnectionException.isPresent()) {
                pollContext.onConnectionException(new ConnectionException(hasConnectionException.get(), connection));
            } else {
                throw e;
            }

        } catch (AccessTokenExpiredException e) {
            // An expired OAuth token is reported as a connection problem, like a lost connection.
            pollContext.onConnectionException(new ConnectionException(e, this.connection));
        }
    }

    protected void retrieveEntities(PollContext<Map<String, Object>, Serializable> pollContext, String entityType)
            throws URISyntaxException {

        String retrieveURI = createRetrieveURI(pollContext, entityType);
        Dynamics365StandardOperations standardOperations = new Dynamics365StandardOperations();

        PagingProvider<Dynamics365Connection, Map<String, Object>> pagingDelegate = standardOperations.retrieveMultiple(retrieveURI,
                ITEMS_PER_PAGE);

        // Fetches pages until an empty one comes back. Each record is offered with its parsed
        // timestamp as watermark and an id read from the entity-specific id attribute.
        List<Map<String, Object>> currentPage = pagingDelegate.getPage(connection);

        while (currentPage.size() > 0) {
            currentPage.forEach(entity -> pollContext.accept(item -> {
                item.setResult(toResult(entity)).setWatermark(extractWatermark(entity)).setId(getId(entity, entityType));
            }));
            currentPage = pagingDelegate.getPage(connection);
        }
    }

    protected Result<Map<String, Object>, Serializable> toResult(Map<String, Object> entity) {
        return Result.<Map<String, Object>, Serializable>builder().output(entity).build();
    }

    protected Serializable extractWatermark(Map<String, Object> entity) {
        // The field value goes through String.valueOf and is then parsed, so a missing field
        // becomes the text null and fails with DateTimeParseException.
        return LocalDateTime.parse(String.valueOf(entity.get(getWatermarkField())), MULE_DATETIME_FORMAT);
    }

    protected String getId(Map<String, Object> entity, String entityType) {
        // For entity type account this reads the accountid attribute.
        return (String) entity.get(entityType + "id");
    }

    private String createRetrieveURI(PollContext<Map<String, Object>, Serializable> pollContext, String entityType) {

        java.util.Optional<Serializable> watermarkValue = pollContext.getWatermark();
        // A stored watermark replaces the date set at start, so later polls resume from the
        // watermark the runtime has kept.
        if (watermarkValue.isPresent()) {
            this.actualDate = (LocalDateTime) watermarkValue.get();
        }

        String apiEndpoint = connection.getApiEndpoint();
        String watermarkField = getWatermarkField();
        String entitySetName = OperationUtil.getEntitySetNameByLogicalName(entityType, connection);

        String dataQueryURL = entitySetName + "?$select=*";
        String dataQueryOrder = "&$orderby=" + watermarkField + " asc";
        String dataQueryFilter = "&$filter=" + watermarkField + " gt ";
        // LocalDateTime.toString drops zero seconds, giving 10:15 rather than 10:15:00, and then Z
        // is appended. The result is endpoint + entitySet?$select=*&$orderby=field
        // asc&$filter=field gt <time>Z.
        String date = actualDate.toString() + "Z";
        StringBuilder uri = new StringBuilder(apiEndpoint).append(dataQueryURL)
                .append(dataQueryOrder)
                .append(dataQueryFilter)
                .append(date);
        return uri.toString();
    }

}
