/*
 * Turns an incoming OData request into a dispatch to a flow. handleRequest resolves the entity
 * type the URI returns, or null if there is none. routeRequest then gets a routing key from
 * OlingoUtils and hands the RoutingManager a Result holding the request body, a media type taken
 * from the Content-Type header, and listener attributes built from the URI and the request. The
 * only state kept is the RoutingManager given at construction; each call otherwise works on its
 * own arguments.
 */
package org.mule.extension.internal.handlers;

import com.google.common.annotations.VisibleForTesting;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.uri.UriInfo;
import org.mule.extension.api.routing.ListenerRequestAttributes;
import org.mule.extension.api.routing.ODataRequestAttributes;
import org.mule.extension.internal.model.APIKitODataRequest;
import org.mule.extension.internal.model.builders.ODataHttpAttributesBuilder;
import org.mule.extension.internal.model.builders.ODataRequestAttributesBuilder;
import org.mule.extension.internal.routing.RoutingContext;
import org.mule.extension.internal.routing.RoutingKey;
import org.mule.extension.internal.routing.RoutingManager;
import org.mule.extension.internal.routing.SourceKind;
import org.mule.extension.internal.utils.OlingoUtils;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Responsible for dispatching requests to specific flows, basically by inferring the routing key for an incoming request, based on
 * {@link UriInfo} and {@link EdmEntityType}, and delegating the dispatch to the {@link RoutingManager}.
 */
public class RequestHandler {

  private final RoutingManager routingManager;

  public RequestHandler(RoutingManager routingManager) {
    this.routingManager = routingManager;
  }

  /**
   * Handles an incoming Odata request, this involves extracting a routing key from it, and dispatching it to the according flow.
   *
   * @param odataRequest the request
   * @param uriInfo the uriInfo built from the request
   * @param kind the type of family of the flow where the request will be dispatched to
   * @return the routing context of the dispatched request
   */
  public RoutingContext handleRequest(ODataRequest odataRequest, UriInfo uriInfo, SourceKind kind) {

    // A null entity type is passed on rather than rejected; getInputAttributes then reports an
    // empty entity type name for it.
    EdmEntityType entityType = OlingoUtils.getReturnEntityType(uriInfo).orElse(null);

    return routeRequest(odataRequest, uriInfo, kind, entityType);
  }

  private RoutingContext routeRequest(ODataRequest odataRequest, UriInfo uriInfo, SourceKind kind, EdmEntityType entityType) {
    // The key depends on the request, the parsed URI and the source kind, so the same URI can
    // route to different flows for different kinds.
    RoutingKey<InputStream, ListenerRequestAttributes, ?> routingKey = OlingoUtils.getRoutingKey(odataRequest, uriInfo, kind);

    // For an APIKitODataRequest, getBody rewinds a cursor body to its starting position or returns
    // a fresh stream over the buffered bytes, so the flow still gets the whole payload even if the
    // body was read earlier.
    return routingManager.route(routingKey,
                                Result.<InputStream, ListenerRequestAttributes>builder()
                                    .output(odataRequest.getBody())
                                    .mediaType(getPayloadMediaType(odataRequest))
                                    .attributes(getInputAttributes(uriInfo, entityType, odataRequest))
                                    .build());
  }

  private MediaType getPayloadMediaType(ODataRequest request) {
    String contentType = request.getHeader("Content-Type");
    // A missing, empty or whitespace-only header falls back to MediaType.ANY, while a value such
    // as "application/json" is parsed.
    return StringUtils.isNoneBlank(contentType) ? MediaType.parse(contentType) : MediaType.ANY;
  }

  private ListenerRequestAttributes getInputAttributes(UriInfo uriInfo, EdmEntityType entityType,
                                                       ODataRequest oDataRequest) {
    Map<String, String> entityTypeKeys = OlingoUtils.getEntityTypeKeysFromUriParameters(uriInfo.getUriResourceParts());

    Map<String, String> systemQueryOptions = OlingoUtils.getSystemQueryOptions(uriInfo.getSystemQueryOptions());

    MultiMap<String, String> customQueryOptions = OlingoUtils.getCustomQueryOptions(uriInfo.getCustomQueryOptions());

    List<String> entityTypeFields = OlingoUtils.getEntityTypeFields(entityType);

    // The correlation id and the error-propagation flag come from the APIKitODataRequest when the
    // request is one. For that type the X-Correlation-ID header is not consulted, even if its own
    // id is null. For any other request the header is used if it is non-empty, and the flag stays
    // false.
    String correlationId = null;
    Boolean propagateCustomErrorsFromSubflow = false;
    if (oDataRequest instanceof APIKitODataRequest) {
      correlationId = ((APIKitODataRequest) oDataRequest).getCorrelationId();
      propagateCustomErrorsFromSubflow = ((APIKitODataRequest) oDataRequest).getPropagateCustomErrorsFromSubflow();
    } else if (!org.mule.runtime.core.api.util.StringUtils.isEmpty(oDataRequest.getHeader("X-Correlation-ID"))) {
      correlationId = oDataRequest.getHeader("X-Correlation-ID");
    }

    // When no entity type was resolved, the name is set to an empty string rather than null.
    ODataRequestAttributes requestAttributes =
        ODataRequestAttributesBuilder.builder()
            .withEntityTypeName(OlingoUtils.getEntityTypeName(entityType).orElse(""))
            .withEntityTypeFields(entityTypeFields)
            .withEntityTypeKeys(entityTypeKeys)
            .withSystemQueryOptions(systemQueryOptions)
            .withCustomQueryOptions(customQueryOptions)
            .withCorrelationId(correlationId)
            .withPropagateCustomErrorsFromSubflow(propagateCustomErrorsFromSubflow)
            .build();

    // The entity set name likewise falls back to an empty string when the URI yields none.
    return new ListenerRequestAttributes(requestAttributes,
                                         ODataHttpAttributesBuilder.from(oDataRequest),
                                         OlingoUtils.getEntitySetName(uriInfo).orElse(""));
  }

  /**
   * Calls the private attribute builder directly, so tests can check attributes without routing a
   * request.
   */
  @VisibleForTesting
  public ListenerRequestAttributes testGetInputAttributes(UriInfo uriInfo, EdmEntityType entityType,
                                                          ODataRequest oDataRequest) {
    return getInputAttributes(uriInfo, entityType, oDataRequest);
  }
}
