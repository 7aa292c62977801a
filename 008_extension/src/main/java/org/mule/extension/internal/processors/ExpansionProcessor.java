/*
 * resolveExpansion is the entry point and starts at depth 1. It parses the listener's JSON
 * response into a tree of maps and picks the navigations to expand from $expand. For each entity
 * and navigation it calls expand, which builds a GET sub-request, parses it with Olingo's Parser
 * and routes it through the RequestHandler. expand then recurses into resolveExpansion at depth +
 * 1, using the expansion parameters of the listener that answers. Each sub-answer is written into
 * the shared entity map, and once every future completes the whole body is serialised again into a
 * new response. Expansions run concurrently, so an entity map is changed only under its own lock.
 */
package org.mule.extension.internal.processors;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.json.JsonMapper;

import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.queryoption.ExpandItem;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException;
import org.apache.olingo.server.core.uri.parser.Parser;
import org.mule.extension.api.serialization.CollectionSuccessResponse;
import org.mule.extension.api.serialization.EntityCollectionSuccessResponse;
import org.mule.extension.api.serialization.EntitySuccessResponse;
import org.mule.extension.api.serialization.SuccessResponse;
import org.mule.extension.internal.exception.ExpansionException;
import org.mule.extension.internal.handlers.RequestHandler;
import org.mule.extension.internal.model.APIKitODataRequest;
import org.mule.extension.internal.routing.DefaultRoutingContext;
import org.mule.extension.internal.routing.RoutingKey;
import org.mule.extension.internal.routing.RoutingManager;
import org.mule.extension.internal.routing.SourceKind;
import org.mule.extension.internal.sources.ExpansionParameters;
import org.mule.extension.internal.sources.SourceConfiguration;
import org.mule.extension.internal.utils.ObjectMapperFactory;
import org.mule.extension.internal.utils.OlingoUtils;
import org.mule.extension.internal.utils.URICoder;
import org.mule.runtime.api.metadata.TypedValue;

/**
 * Generic $expand: for each requested navigation property that the listener lists as expandable, and for each entity
 * of the listener's response, a GET sub-request ("EntitySet(key)/Navigation", with the expand item's own $filter,
 * $select, $orderby, $top, $skip and nested $expand) is routed to the listener flow of that navigation path; its
 * answer is put inline into the entity. Nested expansions are resolved the same way, down to the max depth.
 */
public class ExpansionProcessor {

  /**
   * The characters passed to URICoder.encode with every option value that query() writes out.
   */
  private static final Set<Character> ALLOWED_IN_QUERY = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
      '$', '\'', '(', ')', ',', ';', ':', '@', '!', '*', '=', '/')));

  private final OData odata;
  private final ServiceMetadata serviceMetadata;
  private final RequestHandler requestHandler;
  private final RoutingManager routingManager;
  /**
   * One mapper is shared by all concurrent expansions; a Jackson mapper can be used from several
   * threads once it is configured.
   */
  private final JsonMapper mapper = ObjectMapperFactory.buildJsonObjectMapper();

  public ExpansionProcessor(OData odata, ServiceMetadata serviceMetadata, RequestHandler requestHandler,
                            RoutingManager routingManager) {
    this.odata = odata;
    this.serviceMetadata = serviceMetadata;
    this.requestHandler = requestHandler;
    this.routingManager = routingManager;
  }

  /**
   * The response is the listener's answer to the request that uriInfo describes, and the top level
   * counts as depth 1.
   */
  public <R extends SuccessResponse> CompletableFuture<R> resolveExpansion(ExpansionParameters expansionParameters,
                                                                           R response, ODataRequest request,
                                                                           UriInfo uriInfo) {
    return resolveExpansion(expansionParameters, response, request, uriInfo, 1);
  }

  private <R extends SuccessResponse> CompletableFuture<R> resolveExpansion(ExpansionParameters expansionParameters,
                                                                            R response, ODataRequest request,
                                                                            UriInfo uriInfo, int depth) {
    ExpandOption expandOption = uriInfo.getExpandOption();
    EdmEntityType entityType = OlingoUtils.getReturnEntityType(uriInfo).orElse(null);
    // There is nothing to do, and the same response object comes back, when the listener allows no
    // expansion, the URL has no $expand, the content is raw, or the result is not entity-typed.
    if (expansionParameters == null || expansionParameters.isEmpty() || expandOption == null || response.isRaw()
        || entityType == null) {
      return CompletableFuture.completedFuture(response);
    }
    Map<EdmNavigationProperty, ExpandItem> expansions = new LinkedHashMap<>();
    for (ExpandItem item : expandOption.getExpandItems()) {
      // "*" expands every navigation of the type that the listener lists as expandable, each with
      // the same item and so with the same nested options.
      if (item.isStar()) {
        entityType.getNavigationPropertyNames().stream()
            .filter(name -> expansionParameters.getExpandableProperties().contains(name))
            .forEach(name -> expansions.put(entityType.getNavigationProperty(name), item));
      } else if (item.getResourcePath() != null
          && item.getResourcePath().getUriResourceParts().get(0) instanceof UriResourceNavigation) {
        EdmNavigationProperty navigation =
            ((UriResourceNavigation) item.getResourcePath().getUriResourceParts().get(0)).getProperty();
        // A navigation the listener does not list is silently left out instead of failing the
        // request.
        if (expansionParameters.getExpandableProperties().contains(navigation.getName())) {
          expansions.put(navigation, item);
        }
      }
    }
    if (expansions.isEmpty()) {
      return CompletableFuture.completedFuture(response);
    }
    // Checked only when something would actually be expanded. With a maximum depth of 2, the
    // top-level expansion runs at depth 1 and one nested level at depth 2. A further nested
    // $expand reaches depth 3 and fails with an ExpansionException.
    if (depth > expansionParameters.getMaxDepth()) {
      CompletableFuture<R> tooDeep = new CompletableFuture<>();
      tooDeep.completeExceptionally(new ExpansionException(String.format(
          "$expand depth %d exceeds the maximum depth allowed (%d)", depth, expansionParameters.getMaxDepth())));
      return tooDeep;
    }

    Map<String, Object> body;
    // A read error here is thrown directly to the caller, not through the returned future.
    try (InputStream content = response.getResponseContent().getValue()) {
      body = mapper.readValue(content, Map.class);
    } catch (IOException e) {
      throw new ExpansionException("Unable to read the response to expand", e);
    }
    boolean collection = response instanceof CollectionSuccessResponse;
    // A collection response keeps its entities under "value", and a missing "value" means none. A
    // single-entity response is itself the entity. These are the maps that expand later rewrites
    // in place.
    List<Map<String, Object>> entities =
        collection ? (List<Map<String, Object>>) body.getOrDefault("value", new ArrayList<>()) : List.of(body);

    List<CompletableFuture<Void>> pending = new ArrayList<>();
    for (Map<String, Object> entity : entities) {
      // Each entity of a collection is addressed by appending its key predicate to the request
      // path, so "/Products" with key 1 gives "/Products(1)". A single entity is already addressed
      // by the request path. A missing key value throws here, before any sub-request starts.
      String entityPath = collection ? request.getRawODataPath() + keyPredicate(entityType, entity)
          : request.getRawODataPath();
      expansions.forEach((navigation, item) -> pending
          .add(expand(expansionParameters, entity, entityPath, navigation, item, request, depth)));
    }
    // Runs once every expansion future completes, when all entity maps hold their inline answers.
    // If any expansion failed without errors being ignored, the returned future fails instead.
    return CompletableFuture.allOf(pending.toArray(new CompletableFuture[0])).thenApply(done -> {
      try {
        TypedValue<InputStream> expanded =
            new TypedValue<>(new ByteArrayInputStream(mapper.writeValueAsBytes(body)),
                             response.getResponseContent().getDataType());
        // Only EntityCollectionSuccessResponse carries its serialization parameters over. Every
        // other response type is rebuilt as an EntitySuccessResponse, keeping the original
        // metadata properties and data type.
        if (response instanceof EntityCollectionSuccessResponse) {
          return (R) new EntityCollectionSuccessResponse(expanded, response.getFlowResponseMetadataProperties(),
                                                         ((EntityCollectionSuccessResponse) response)
                                                             .getSerializationParameters());
        }
        return (R) new EntitySuccessResponse(expanded, response.getFlowResponseMetadataProperties());
      } catch (IOException e) {
        throw new ExpansionException("Unable to write the expanded response", e);
      }
    });
  }

  /** Routes the sub-request of one navigation of one entity, and puts its answer into the entity. */
  private CompletableFuture<Void> expand(ExpansionParameters expansionParameters, Map<String, Object> entity,
                                         String entityPath, EdmNavigationProperty navigation, ExpandItem item,
                                         ODataRequest request, int depth) {
    CompletableFuture<Map<String, Object>> answer;
    try {
      // For entityPath "/Products(1)" and navigation Category, the path is
      // "/Products(1)/Category", with the item's own options as the query.
      APIKitODataRequest subRequest = subRequest(request, entityPath + "/" + navigation.getName(), query(item));
      // Parsed against the service's EDM in the same way as a top-level URL, so the routing key
      // and the nested $expand come from the sub-request itself.
      UriInfo subUriInfo = new Parser(serviceMetadata.getEdm(), odata)
          .parseUri(subRequest.getRawODataPath(), subRequest.getRawQueryPath(), null, subRequest.getRawBaseUri());
      SourceKind kind = navigation.isCollection() ? SourceKind.ENTITY_COLLECTION : SourceKind.ENTITY;
      RoutingKey<?, ?, SourceConfiguration> routingKey = OlingoUtils.getRoutingKey(subRequest, subUriInfo, kind);
      DefaultRoutingContext<SuccessResponse> routingContext =
          (DefaultRoutingContext<SuccessResponse>) requestHandler.handleRequest(subRequest, subUriInfo, kind);
      // The expansion parameters of the listener that serves the sub-request drive the next level.
      // With none configured, the recursive call returns the answer unexpanded.
      SourceConfiguration subConfiguration = routingManager.getExpansionParametersConfig(routingKey);
      // The routing context is disposed once this chain completes, on success or failure alike.
      answer = routingContext.getFlowCompletableResponse()
          .thenCompose(subResponse -> resolveExpansion(subConfiguration == null ? null
              : subConfiguration.getExpansionParameters(), subResponse, subRequest, subUriInfo, depth + 1))
          .thenApply(this::read)
          .whenComplete((result, error) -> routingContext.dispose());
    } catch (RuntimeException | ODataLibraryException | ODataApplicationException | ExpressionVisitException e) {
      // A failure while building, parsing or routing becomes a failed future, so the handler below
      // treats it like a failing flow.
      answer = new CompletableFuture<>();
      answer.completeExceptionally(e);
    }
    return answer.handle((result, error) -> {
      if (error == null) {
        // Several navigations of the same entity can complete on different threads, and the parsed
        // map is not synchronized, so writes to it are serialised on the entity.
        synchronized (entity) {
          // A collection navigation stores the "value" array of the sub-answer under the
          // navigation's name, and a single navigation stores the whole object.
          entity.put(navigation.getName(), navigation.isCollection() ? result.get("value") : result);
        }
      } else if (!expansionParameters.isIgnoreErrorsOnExpansionEnabled()) {
        // A CompletionException is unwrapped, so that the message names the underlying error
        // rather than the wrapper.
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        throw new CompletionException(new ExpansionException(String.format("Unable to expand %s of %s: %s",
                                                                           navigation.getName(), entityPath,
                                                                           cause.getMessage()),
                                                             cause));
      }
      // Reached on success, and also when errors are ignored. In the second case the entity simply
      // lacks that navigation.
      return null;
    });
  }

  /**
   * Parses a sub-answer's JSON content. A read error reaches the future chain as an
   * ExpansionException.
   */
  private Map<String, Object> read(SuccessResponse response) {
    try (InputStream content = response.getResponseContent().getValue()) {
      return mapper.readValue(content, Map.class);
    } catch (IOException e) {
      throw new ExpansionException("Unable to read an expanded response", e);
    }
  }

  /** "(1)" for a single key, "(A=1,B='x')" for a composite key, from the entity's key values. */
  private static String keyPredicate(EdmEntityType entityType, Map<String, Object> entity) {
    // Key names come in the order the entity type declares them. Each value is formatted as an
    // OData literal of its property type by OlingoUtils.formatODataValue.
    List<String> keys = entityType.getKeyPredicateNames();
    if (keys.size() == 1) {
      return "(" + literal(entityType, keys.get(0), entity) + ")";
    }
    return keys.stream().map(key -> key + "=" + literal(entityType, key, entity))
        .collect(Collectors.joining(",", "(", ")"));
  }

  private static String literal(EdmEntityType entityType, String key, Map<String, Object> entity) {
    EdmProperty property = entityType.getStructuralProperty(key);
    // A key must be present in the listener's JSON, or no sub-request path can be built for the
    // entity.
    if (!entity.containsKey(key)) {
      throw new ExpansionException(String.format("Key %s of %s is missing from the response", key,
                                                 entityType.getName()));
    }
    return OlingoUtils.formatODataValue(property.getType(), entity.get(key), false);
  }

  /** The expand item's own options, as the sub-request's query (null when there are none). */
  private static String query(ExpandItem item) throws ExpressionVisitException, ODataApplicationException {
    List<String> options = new ArrayList<>();
    // $filter is rebuilt from the parsed expression by FilterExpressionToODataVisitor, while
    // $select, $orderby and nested $expand reuse their text. $top and $skip are plain numbers and
    // are not encoded.
    if (item.getFilterOption() != null && item.getFilterOption().getExpression() != null) {
      options.add("$filter=" + encode(item.getFilterOption().getExpression()
          .accept(new FilterExpressionToODataVisitor()).getValue()));
    }
    if (item.getSelectOption() != null && item.getSelectOption().getText() != null) {
      options.add("$select=" + encode(item.getSelectOption().getText()));
    }
    if (item.getOrderByOption() != null && item.getOrderByOption().getText() != null) {
      options.add("$orderby=" + encode(item.getOrderByOption().getText()));
    }
    if (item.getTopOption() != null) {
      options.add("$top=" + item.getTopOption().getValue());
    }
    if (item.getSkipOption() != null) {
      options.add("$skip=" + item.getSkipOption().getValue());
    }
    if (item.getExpandOption() != null && item.getExpandOption().getText() != null) {
      options.add("$expand=" + encode(item.getExpandOption().getText()));
    }
    // Options come out in a fixed order, joined by "&". An item with $top=2 and $select=ID gives
    // "$select=ID&$top=2".
    return options.isEmpty() ? null : String.join("&", options);
  }

  private static String encode(String value) {
    return URICoder.encode(value, ALLOWED_IN_QUERY);
  }

  /**
   * Copies the headers, protocol and base URI from the parent request, and sends a GET without a
   * body.
   */
  private static APIKitODataRequest subRequest(ODataRequest request, String path, String query) {
    APIKitODataRequest subRequest = new APIKitODataRequest();
    subRequest.setMethod(HttpMethod.GET);
    request.getAllHeaders().forEach(subRequest::addHeader);
    subRequest.setBody(null);
    subRequest.setProtocol(request.getProtocol());
    subRequest.setRawBaseUri(request.getRawBaseUri());
    subRequest.setRawODataPath(path);
    subRequest.setRawQueryPath(query);
    subRequest.setRawRequestUri(request.getRawBaseUri() + path.substring(1) + (query == null ? "" : "?" + query));
    // The correlation id and the propagate flag are carried over only from an APIKitODataRequest;
    // otherwise they stay unset.
    if (request instanceof APIKitODataRequest) {
      subRequest.setCorrelationId(((APIKitODataRequest) request).getCorrelationId());
      subRequest.setPropagateCustomErrorsFromSubflow(((APIKitODataRequest) request).getPropagateCustomErrorsFromSubflow());
    }
    return subRequest;
  }
}
