/*
 * Emits deleted records of one Dynamics 365 entity type by using OData change tracking. doStart
 * requests the entity set with the track-changes preference, reads through the initial pages to
 * obtain a delta link, and fails if none appears. Each poll then reads changes from the stored
 * delta link and keeps only entries whose reason is deleted. It moves the delta link forward to
 * the newest one seen and emits each deleted entry with that link as watermark. The delta link is
 * the only state carried between polls, and the connection lives from doStart to doStop.
 */
package org.mule.extension.microsoftdynamics365.internal.source;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.mule.extension.microsoftdynamics365.internal.config.Dynamics365Configuration;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.error.Dynamics365ErrorType;
import org.mule.extension.microsoftdynamics365.internal.error.exception.Dynamics365Exception;
import org.mule.extension.microsoftdynamics365.internal.metadata.OnDeletedObjectSourceMetadataResolver;
import org.mule.extension.microsoftdynamics365.internal.operation.DynamicsQueryPagingDelegate;
import org.mule.extension.microsoftdynamics365.internal.operation.RawEntitiesResponse;
import org.mule.extension.microsoftdynamics365.internal.operation.util.OperationUtil;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.util.ExceptionUtils;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.connectivity.oauth.AccessTokenExpiredException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.PollContext;
import org.mule.runtime.extension.api.runtime.source.PollingSource;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;

@Alias(value = "on-deleted-object-listener", description = "Listener for deleted objects.")
@MetadataScope(outputResolver = OnDeletedObjectSourceMetadataResolver.class, keysResolver = OnDeletedObjectSourceMetadataResolver.class)
public class OnDeletedObjectSource extends PollingSource<Map<String, Object>, Serializable> {

    @Parameter
    @MetadataKeyId
    private String entityType;

    @Config
    protected Dynamics365Configuration config;

    @Connection
    private ConnectionProvider<Dynamics365Connection> connectionProvider;

    protected Dynamics365Connection connection;

    private static final String MISSING_DELTA_LINK_ERROR_MESSAGE = "Delta link not available. Verify the feature is enabled in the instance.";

    /**
     * Asks the service to track changes, which makes responses carry a delta link, and caps each
     * page at 5000 entries.
     */
    private final Map<String, String> additionalHeaders = Collections.singletonMap("Prefer",
            "odata.track-changes,odata.maxpagesize=5000");

    /**
     * URL of the next change set; set in doStart and moved forward by each poll.
     */
    private String deltaLink;

    @Override
    protected void doStart() throws MuleException {
        this.connection = connectionProvider.connect();
        try {
            String retrieveDeletedEntitiesURI = createRetrieveDeletedEntitiesURI(entityType);

            DynamicsQueryPagingDelegate pagingDelegate = new DynamicsQueryPagingDelegate(retrieveDeletedEntitiesURI,
                    additionalHeaders,
                    null);

            RawEntitiesResponse pageOfDeletedEntities = pagingDelegate.getRawPage(connection);
            // The first page is checked even when empty. After that, the link from the last
            // non-empty page that carries one wins.
            if (pageOfDeletedEntities.getDeltaLink() != null) {
                deltaLink = pageOfDeletedEntities.getDeltaLink();
            }

            while (pageOfDeletedEntities.getResults().size() > 0) {
                if (pageOfDeletedEntities.getDeltaLink() != null) {
                    deltaLink = pageOfDeletedEntities.getDeltaLink();
                }
                pageOfDeletedEntities = pagingDelegate.getRawPage(connection);
            }

            // Without a delta link polling has no starting point, so start fails with NOT_FOUND.
            if (StringUtils.isEmpty(deltaLink)) {
                throw new Dynamics365Exception(MISSING_DELTA_LINK_ERROR_MESSAGE, Dynamics365ErrorType.NOT_FOUND);
            }
        } catch (RuntimeException e) {
            // Any runtime failure, including the missing-link error, releases the connection
            // before propagating.
            connectionProvider.disconnect(connection);
            throw e;
        }

    }

    @Override
    protected void doStop() {
        connectionProvider.disconnect(connection);
    }

    @Override
    public void onRejectedItem(Result<Map<String, Object>, Serializable> result,
                               SourceCallbackContext sourceCallbackContext) {
        //Nothing to do
    }

    @Override
    public void poll(PollContext<Map<String, Object>, Serializable> pollContext) {
        try {
            // Each poll builds a new delegate from the current delta link, so paging starts from
            // that link.
            DynamicsQueryPagingDelegate pagingDelegate = new DynamicsQueryPagingDelegate(deltaLink, additionalHeaders,
                    null);
            RawEntitiesResponse pageOfChangedObjects = pagingDelegate.getRawPage(connection);

            List<Map<String, Object>> changedObjects = pageOfChangedObjects.getResults();
            List<Map<String, Object>> deletedObjects = new ArrayList<>();

            while (changedObjects.size() > 0) {
                // Keeps entries whose reason equals deleted, ignoring case. Entries with no reason
                // or any other reason are dropped.
                Predicate<Map<String, Object>> areDeleted =
                        changedObject -> changedObject.get("reason") != null &&
                                String.valueOf(changedObject.get("reason"))
                                        .equalsIgnoreCase("deleted");

                deletedObjects.addAll(changedObjects.stream().filter(areDeleted).collect(Collectors.toList()));

                // deltaLink is advanced while paging, so every item emitted below carries the
                // newest link as its watermark.
                if (pageOfChangedObjects.getDeltaLink() != null) {
                    deltaLink = pageOfChangedObjects.getDeltaLink();
                }
                pageOfChangedObjects = pagingDelegate.getRawPage(connection);
                changedObjects = pageOfChangedObjects.getResults();
            }
            // Items are accepted only after every page has been read, so a failure during paging
            // emits nothing from this poll.
            deletedObjects.forEach(deletedObject -> pollContext.accept(item -> {
                item.setResult(toResult(deletedObject)).setWatermark(deltaLink).setId(getId(deletedObject));
            }));

        } catch (ModuleException e) {
            // Only a CONNECTIVITY error caused by a ConnectionException is reported as a
            // connection failure; other module errors are rethrown.
            Optional<Throwable> hasConnectionException = ExceptionUtils.extractCauseOfType(e, ConnectionException.class);
            if (e.getType().equals(Dynamics365ErrorType.CONNECTIVITY) && hasConnectionException.isPresent()) {
                pollContext.onConnectionException(new ConnectionException(hasConnectionException.get(), connection));
            } else {
                throw e;
            }

        } catch (AccessTokenExpiredException e) {
            // An expired OAuth token is reported as a connection problem.
            pollContext.onConnectionException(new ConnectionException(e, this.connection));
        }
    }

    private String createRetrieveDeletedEntitiesURI(String entityType) {
        String apiEndpoint = connection.getApiEndpoint();
        String entitySetName = OperationUtil.getEntitySetNameByLogicalName(entityType, connection);
        // Builds the plain entity set URL with no query options; tracking is enabled only through
        // the Prefer header.
        return apiEndpoint + entitySetName;
    }

    private Result<Map<String, Object>, Serializable> toResult(Map<String, Object> entity) {
        return Result.<Map<String, Object>, Serializable>builder().output(entity).build();
    }

    private String getId(Map<String, Object> entity) {
        // Deleted entries are keyed by their id attribute, unlike the entity-specific id used by
        // AbstractObjectTrigger.
        return (String) entity.get("id");
    }
}
