/*
 * Serves OData reads, writes and deletes by routing each request to a flow and turning the flow's
 * eventual result into the Olingo response. Each processor method first rejects $expand when the
 * matching source configuration does not support it. It then hands off to
 * completeExpansibleResponse for entity and collection reads, which may resolve expansions before
 * serializing, or to completeEntityResponse for the rest. Both pipelines only chain work onto the
 * flow's CompletableFuture and store the resulting future in the routing context attached to the
 * response, so the methods return before the flow finishes. init must run before any processor
 * method, because it creates the handlers they use.
 */
package org.mule.extension.internal.processors;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.processor.ComplexProcessor;
import org.apache.olingo.server.api.processor.EntityCollectionProcessor;
import org.apache.olingo.server.api.processor.EntityProcessor;
import org.apache.olingo.server.api.processor.PrimitiveProcessor;
import org.apache.olingo.server.api.uri.UriInfo;
import org.mule.extension.api.serialization.SuccessResponse;
import org.mule.extension.internal.handlers.EntityCollectionResponseHandler;
import org.mule.extension.internal.handlers.EntityResponseHandler;
import org.mule.extension.internal.handlers.RequestHandler;
import org.mule.extension.internal.handlers.ResponseHandler;
import org.mule.extension.internal.model.APIKitODataResponse;
import org.mule.extension.internal.routing.DefaultRoutingContext;
import org.mule.extension.internal.routing.RoutingKey;
import org.mule.extension.internal.routing.RoutingManager;
import org.mule.extension.internal.routing.SourceKind;
import org.mule.extension.internal.sources.ExpansionParameters;
import org.mule.extension.internal.sources.SourceConfiguration;
import org.mule.extension.internal.utils.OlingoUtils;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Olingo processor that routes OData requests to the matching flow through the {@link RequestHandler} and builds the
 * {@link ODataResponse} from the flow result, resolving the expansion when it is requested.
 *
 */
public class RoutingProcessor implements EntityProcessor, PrimitiveProcessor, ComplexProcessor, EntityCollectionProcessor {

  /**
   * routingManager is fixed at construction. The four handlers below stay null until init supplies
   * the OData instance and the service metadata.
   */
  private final RoutingManager routingManager;
  private RequestHandler requestHandler;
  private EntityResponseHandler entityResponseHandler;
  private EntityCollectionResponseHandler entityCollectionResponseHandler;
  private ExpansionProcessor expansionProcessor;

  public RoutingProcessor(RoutingManager manager) {
    this.routingManager = manager;
  }

  /**
   * requestHandler is built first because ExpansionProcessor is given it along with the routing
   * manager.
   */
  public void init(OData odata, ServiceMetadata serviceMetadata) {
    this.requestHandler = new RequestHandler(routingManager);
    this.entityResponseHandler = new EntityResponseHandler(odata, serviceMetadata);
    this.entityCollectionResponseHandler = new EntityCollectionResponseHandler(odata, serviceMetadata);
    this.expansionProcessor = new ExpansionProcessor(odata, serviceMetadata, requestHandler, routingManager);
  }

  /**
   * This is the pipeline for primitive and complex requests and for entity writes and deletes. It
   * always routes with SourceKind.ENTITY, and the cast relies on the handler returning a
   * DefaultRoutingContext of SuccessResponse. The caller's consumer decides the status code and
   * headers.
   */
  private void completeEntityResponse(ODataRequest request, ODataResponse response, UriInfo uriInfo,
                                      ContentType responseFormat,
                                      Consumer<Result<InputStream, MultiMap<String, Object>>> consumer) {
    //executes the selected flow
    DefaultRoutingContext<SuccessResponse> routingContext =
        (DefaultRoutingContext<SuccessResponse>) requestHandler.handleRequest(request, uriInfo, SourceKind.ENTITY);

    // Nothing is serialized here yet. The lambdas below run only when the flow's future completes.
    CompletableFuture<SuccessResponse> completableResult = routingContext.getFlowCompletableResponse();
    CompletableFuture<Result<InputStream, MultiMap<String, Object>>> serialized = completableResult.thenApply(result -> {
      //Delete has no entity on response
      if (HttpMethod.DELETE.equals(request.getMethod())) {
        // DELETE skips entity serialization. The flow output is passed through as the body, with
        // its own media type and the flow attributes.
        return Result.<InputStream, MultiMap<String, Object>>builder()
            .output(result.getResponseContent().getValue())
            .mediaType(result.getResponseContent().getDataType().getMediaType())
            .attributes(result.getFlowResponseMetadataProperties())
            .build();
      } else {
        //Create, Update, and Read entity
        return entityResponseHandler.serializeResponse(result, request, uriInfo, responseFormat);
      }
    });

    // The consumer fills the shared response object as a side effect, and that same response is
    // returned, so the stored future completes with the populated response. If the flow or
    // serialization fails, the consumer is skipped and this future completes exceptionally.
    routingContext.setOdataCompletableResponse(serialized.thenApply(result -> {
      consumer.accept(result);
      return response;
    }));

    // The routing context, now carrying the response future, is attached to the response, which is
    // where the shown code leaves that future once this method returns.
    OlingoUtils.getAPIKitResponse(response).setRoutingContext(routingContext);
  }

  /**
   * This is the pipeline for entity and collection reads. Unlike completeEntityResponse, it always
   * sets status 200 and the requested Content-Type. It routes with the given kind, so the
   * expansion configuration is looked up for that same kind.
   */
  public <T, R extends SuccessResponse> void completeExpansibleResponse(ODataRequest request, ODataResponse response,
                                                                        UriInfo uriInfo,
                                                                        ContentType responseFormat, SourceKind kind,
                                                                        ResponseHandler<T, R> responseHandler) {
    DefaultRoutingContext<R> routingContext =
        (DefaultRoutingContext<R>) requestHandler.handleRequest(request, uriInfo, kind);
    APIKitODataResponse apiKitResponse = OlingoUtils.getAPIKitResponse(response);
    CompletableFuture<R> completableResult = routingContext.getFlowCompletableResponse();

    // The routing key is built with the same kind used for routing. With no configuration,
    // expansionParameters is null and is still passed to resolveExpansion for non-raw results.
    RoutingKey<?, ?, SourceConfiguration> routingKey = OlingoUtils.getRoutingKey(request, uriInfo, kind);
    SourceConfiguration expansionConfig = routingManager.getExpansionParametersConfig(routingKey);
    ExpansionParameters expansionParameters = expansionConfig != null ? expansionConfig.getExpansionParameters() : null;
    //Raw results are serialized as they are, otherwise the expansion is resolved before serializing
    CompletableFuture<Result<InputStream, MultiMap<String, Object>>> serialized =
        completableResult
            .thenCompose(result -> result.isRaw() ? CompletableFuture.completedFuture(result)
                : expansionProcessor.resolveExpansion(expansionParameters, result, request, uriInfo))
            .thenApply(expandedResult -> responseHandler.serializeResponse(expandedResult, request, uriInfo, responseFormat));

    // Flow attributes default to an empty multimap when the result has none. The response is
    // changed in place and returned, as in completeEntityResponse.
    routingContext.setOdataCompletableResponse(serialized.thenApply(result -> {
      response.setContent(result.getOutput());
      response.setStatusCode(HttpStatusCode.OK.getStatusCode());
      response.setHeader("Content-Type", responseFormat.toContentTypeString());
      apiKitResponse.setFlowAttributes(result.getAttributes().orElse(MultiMap.emptyMultiMap()));
      return response;
    }));

    apiKitResponse.setRoutingContext(routingContext);
  }

  @Override
  public void readEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat) {
    // Each processor method calls expandEnabled first, so a rejected $expand throws before any
    // flow is routed and before any routing context is attached.
    this.expandEnabled(request, uriInfo, SourceKind.ENTITY);
    completeExpansibleResponse(request, response, uriInfo, responseFormat, SourceKind.ENTITY, entityResponseHandler);
  }

  @Override
  public void readEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat) {
    this.expandEnabled(request, uriInfo, SourceKind.ENTITY_COLLECTION);
    completeExpansibleResponse(request, response, uriInfo, responseFormat, SourceKind.ENTITY_COLLECTION,
                               entityCollectionResponseHandler);
  }

  @Override
  public void readPrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat) {
    // Primitive reads use the entity kind for both the expand check and routing. They take the
    // non-expanding pipeline, so the body is the flow result serialized by the entity handler,
    // with status 200.
    this.expandEnabled(request, uriInfo, SourceKind.ENTITY);
    completeEntityResponse(request, response, uriInfo, responseFormat,
                           getSourceOutputResponseConsumer(response, responseFormat, HttpStatusCode.OK));
  }


  @Override
  public void readComplex(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat) {
    // Complex reads follow the same path as primitive reads.
    this.expandEnabled(request, uriInfo, SourceKind.ENTITY);
    completeEntityResponse(request, response, uriInfo, responseFormat,
                           getSourceOutputResponseConsumer(response, responseFormat, HttpStatusCode.OK));
  }

  @Override
  public void createEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
                           ContentType responseFormat) {
    this.expandEnabled(request, uriInfo, SourceKind.ENTITY);
    // Create differs from update only in its status, 201 instead of 200.
    completeEntityResponse(request, response, uriInfo, responseFormat,
                           getSourceOutputResponseConsumer(response, responseFormat, HttpStatusCode.CREATED));
  }

  @Override
  public void updateComplex(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
                            ContentType responseFormat) {
    this.expandEnabled(request, uriInfo, SourceKind.ENTITY);
    completeEntityResponse(request, response, uriInfo, responseFormat,
                           getSourceOutputResponseConsumer(response, responseFormat, HttpStatusCode.OK));
  }

  @Override
  public void deleteComplex(ODataRequest request, ODataResponse response, UriInfo uriInfo) {
    // With a null format, the consumer leaves Content-Type unset. It still sets status 204 and,
    // when the result is present, the body.
    this.expandEnabled(request, uriInfo, SourceKind.ENTITY);
    // Does not return any entity, Yet, the DataType is derived from the flow output.
    completeEntityResponse(request, response, uriInfo, null,
                           getSourceOutputResponseConsumer(response, null, HttpStatusCode.NO_CONTENT));
  }

  @Override
  public void updateEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
                           ContentType responseFormat) {
    this.expandEnabled(request, uriInfo, SourceKind.ENTITY);
    completeEntityResponse(request, response, uriInfo, responseFormat,
                           getSourceOutputResponseConsumer(response, responseFormat, HttpStatusCode.OK));
  }

  @Override
  public void deleteEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo) {
    // Entity deletes behave like complex deletes: DELETE takes the pass-through branch in
    // completeEntityResponse.
    this.expandEnabled(request, uriInfo, SourceKind.ENTITY);
    // Does not return any entity, Yet, the DataType is derived from the flow output.
    completeEntityResponse(request, response, uriInfo, null,
                           getSourceOutputResponseConsumer(response, null, HttpStatusCode.NO_CONTENT));
  }

  @Override
  public void updatePrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
                              ContentType responseFormat) {
    this.expandEnabled(request, uriInfo, SourceKind.ENTITY);
    completeEntityResponse(request, response, uriInfo, responseFormat,
                           getSourceOutputResponseConsumer(response, responseFormat, HttpStatusCode.OK));
  }

  @Override
  public void deletePrimitive(ODataRequest request, ODataResponse response, UriInfo uriInfo) {
    // Primitive deletes take the same pass-through path with status 204.
    this.expandEnabled(request, uriInfo, SourceKind.ENTITY);
    // Does not return any entity, Yet, the DataType is derived from the flow output.
    completeEntityResponse(request, response, uriInfo, null,
                           getSourceOutputResponseConsumer(response, null, HttpStatusCode.NO_CONTENT));
  }

  /**
   * This builds the callback that completeEntityResponse runs once the result is serialized.
   * Content, status and Content-Type are each written only when their input is non-null. Flow
   * attributes are copied only onto an APIKitODataResponse, defaulting to an empty multimap.
   */
  private Consumer<Result<InputStream, MultiMap<String, Object>>> getSourceOutputResponseConsumer(ODataResponse response,
                                                                                                  ContentType responseFormat,
                                                                                                  HttpStatusCode statusCode) {
    return (result) -> {
      if (result != null) {
        response.setContent(result.getOutput());
      }
      if (statusCode != null) {
        response.setStatusCode(statusCode.getStatusCode());
      }
      if (responseFormat != null) {
        response.setHeader("Content-Type", responseFormat.toContentTypeString());
      }
      if (response instanceof APIKitODataResponse) {
        ((APIKitODataResponse) response)
            .setFlowAttributes(result.getAttributes().orElse(new MultiMap()));
      }
    };
  }

  /**
   * Checks whether $expand is requested while expand support is disabled for the matching source configuration, and if so
   * raises an {@link ODataApplicationException} with {@link HttpStatusCode#NOT_IMPLEMENTED} wrapped in a
   * {@link CompletionException}.
   *
   * @param request - odata request
   * @param uriInfo - Uri information
   * @param sourceKind - kind of source the request is routed to
   * @throws CompletionException if expand is requested but not supported
   */
  private void expandEnabled(ODataRequest request, UriInfo uriInfo, SourceKind sourceKind) throws CompletionException {
    // The key comes from the same OlingoUtils.getRoutingKey call that completeExpansibleResponse
    // uses for its expansion lookup, so both read the same source configuration.
    RoutingKey<?, ?, SourceConfiguration> routingKey = OlingoUtils.getRoutingKey(request, uriInfo, sourceKind);
    //Throws an exception if expand is requested and expand support is disabled for the configuration
    if (this.isExpandRequested(uriInfo) && !this.isExpandRequestSupported(routingKey)) {
      Throwable ex = new ODataApplicationException(String
          .format("$expand option support is disabled for: %s",
                  OlingoUtils.getUriLastResourcePart(uriInfo)),
                                                   HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                                                   Locale.ENGLISH);
      // CompletionException is unchecked, so it leaves the processor method, which has no throws
      // clause, with the 501 error as its cause.
      throw new CompletionException(ex);
    }
  }

  private boolean isExpandRequested(UriInfo uriInfo) {
    // This is true only when $expand is present with at least one item. A missing option, a null
    // item list or an empty list all count as not requested.
    return uriInfo.getExpandOption() != null && uriInfo.getExpandOption().getExpandItems() != null
        && !uriInfo.getExpandOption().getExpandItems().isEmpty();
  }

  private boolean isExpandRequestSupported(RoutingKey<?, ?, SourceConfiguration> routingKey) {
    SourceConfiguration expansionParametersConfig = routingManager.getExpansionParametersConfig(routingKey);
    // A route with no source configuration never supports $expand, so any $expand on it is
    // rejected. Otherwise the configuration's system query option settings decide.
    if (expansionParametersConfig == null) {
      return false;
    }
    return expansionParametersConfig.getSystemQueryOptionsParameters().isExpandSupported();
  }
}
