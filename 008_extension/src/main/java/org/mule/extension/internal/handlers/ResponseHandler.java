package org.mule.extension.internal.handlers;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.Link;
import org.apache.olingo.commons.api.edm.EdmBindingTarget;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.serializer.ODataSerializer;
import org.apache.olingo.server.api.serializer.SerializerException;
import org.apache.olingo.server.api.serializer.SerializerResult;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.core.serializer.utils.ContextURLHelper;
import org.mule.extension.api.serialization.SuccessResponse;
import org.mule.extension.internal.exception.DeserializationException;
import org.mule.extension.internal.exception.error.ODataError;
import org.mule.extension.internal.utils.OlingoUtils;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Responsible for serializing a Mule Event resulting from a flow execution, into the given Odata response format.
 */
public abstract class ResponseHandler<T, R extends SuccessResponse> {

  protected final OData oData;
  protected final ServiceMetadata serviceMetadata;

  /**
   * Creates a new response handler
   *
   * @param oData the {@link OData} service
   * @param serviceMetadata the {@link ServiceMetadata}
   */
  public ResponseHandler(OData oData, ServiceMetadata serviceMetadata) {
    this.oData = oData;
    this.serviceMetadata = serviceMetadata;
  }

  /**
   * Creates a {@link Result} from flow execution {@link Result}.
   *
   * @param flowResponse the resulting flow response to be included in the Odata response
   * @param request the {@link ODataRequest}
   * @param uriInfo the {@link UriInfo}
   * @param responseFormat the desired {@link ContentType} of the response
   * @return a {@link Result}
   */
  public Result<InputStream, MultiMap<String, Object>> serializeResponse(R flowResponse, ODataRequest request, UriInfo uriInfo,
                                                                         ContentType responseFormat) {

    // Raw responses skip deserialization and need no entity type. Content, media type and flow
    // metadata attributes pass through unchanged.
    if (flowResponse.isRaw()) {
      return serializeRawResponse(flowResponse);
    }

    EdmEntityType entityType = OlingoUtils.getReturnEntityType(uriInfo).orElse(null);

    // Non-raw responses must be deserialized against an entity type, so this fails before the flow
    // content is read.
    if (entityType == null) {
      throw new DeserializationException("Unable to infer the target entity type from the request");
    }

    // Flow content is always read as JSON, whatever responseFormat asks for. The content value
    // must be an InputStream.
    T entity = deserialize(flowResponse.getResponseContent().getValue(), ContentType.APPLICATION_JSON, entityType);

    return serialize(entity, flowResponse, uriInfo, request, responseFormat);
  }

  private Result<InputStream, MultiMap<String, Object>> serializeRawResponse(R flowResponse) {
    // Guards direct callers; serializeResponse only gets here after the same check.
    if (!flowResponse.isRaw()) {
      throw new IllegalArgumentException("Expected a raw SuccessResponse");
    }

    return Result.<InputStream, MultiMap<String, Object>>builder()
        .output(flowResponse.getResponseContent().getValue())
        .mediaType(flowResponse.getResponseContent().getDataType().getMediaType())
        .attributes(flowResponse.getFlowResponseMetadataProperties())
        .build();
  }

  protected abstract T deserialize(InputStream inputStream, ContentType responseContentType, EdmEntityType edmEntityType);

  protected abstract Result<InputStream, MultiMap<String, Object>> serialize(T entity, R flowResponse, UriInfo uriInfo,
                                                                             ODataRequest request,
                                                                             ContentType responseFormat);

  protected abstract void addSuffix(UriResource lastSegment, ContextURL.Builder contextURLBuilder);

  protected abstract ResponseHandler.Serialize getSerializationFunctionByUriResourceType(T entity, ODataSerializer serializer,
                                                                                         EdmEntityType edmEntityType,
                                                                                         UriInfo uriInfo, String entityPath);

  /**
   * Expects the first segment to be an entity set. For Customers(1)/Orders(2)/Items this gives
   * entity set Customers, key path 1 and navigation path Orders(2)/Items.
   */
  protected ContextURL getContextUrl(String baseUri, UriInfo uriInfo) {
    try {

      List<UriResource> parts = uriInfo.getUriResourceParts();

      UriResourceEntitySet uriResource = (UriResourceEntitySet) parts.get(0);
      EdmEntitySet entitySet = uriResource.getEntitySet();

      ContextURL.Builder builder = ContextURL.with()
          .serviceRoot(new URI(baseUri))
          .entitySet(entitySet);

      UriResource lastUriResource = parts.get(parts.size() - 1);

      // The subclass decides the suffix from the last segment, before the select list and key path
      // are added.
      addSuffix(lastUriResource, builder);

      if (uriInfo.getSelectOption() != null) {
        builder.selectList(uriInfo.getSelectOption().getText());
      }

      // A bare entity set URI has no key or navigation path.
      if (parts.size() == 1) {
        return builder.build();
      } else {
        builder.keyPath(ContextURLHelper.buildKeyPredicate(uriResource.getKeyPredicates()));
      }

      StringBuilder navigationPath = new StringBuilder();
      builder.navOrPropertyPath(buildNavigation(navigationPath, 1, parts));
      return builder.build();
    } catch (URISyntaxException | SerializerException e) {
      throw new ModuleException("An error occurred while building context URL", ODataError.SERIALIZATION, e);
    }
  }

  /**
   * Starts at index 1, after the entity set. Middle segments are navigations with keys or complex
   * properties, and the last segment is appended as its bare segment value.
   */
  private String buildNavigation(StringBuilder navigationPath, Integer resourcePartsIndex, List<UriResource> resourceParts)
      throws SerializerException {
    if (resourcePartsIndex == resourceParts.size() - 1) {
      return navigationPath.append(resourceParts.get(resourcePartsIndex).getSegmentValue()).toString();
    } else if (!(resourceParts.get(resourcePartsIndex) instanceof UriResourceNavigation)) {
      // A complex property holding the requested property, as Address in Authors(1)/Address/City.
      navigationPath.append(resourceParts.get(resourcePartsIndex).getSegmentValue()).append("/");
      return buildNavigation(navigationPath, resourcePartsIndex + 1, resourceParts);
    } else {
      UriResourceNavigation resource = (UriResourceNavigation) resourceParts.get(resourcePartsIndex);
      navigationPath.append(resource.getSegmentValue())
          .append('(')
          .append(ContextURLHelper.buildKeyPredicate(resource.getKeyPredicates()))
          .append(')').append("/");
      return buildNavigation(navigationPath, resourcePartsIndex + 1, resourceParts);
    }
  }

  /**
   * Defaults to JSON when no format was requested.
   */
  protected ContentType getResponseFormat(ContentType responseFormat) {
    return responseFormat != null ? responseFormat : ContentType.APPLICATION_JSON;
  }

  /**
   * Add relationship info to links if not present, and recursively if the links are expanded
   */
  protected void addRelRecursive(Entity entity) {
    if (entity == null) {
      return;
    }

    List<Link> navLinks = entity.getNavigationLinks();
    if (null != navLinks) {
      for (Link navLink : navLinks) {
        final String navPropName = navLink.getTitle();
        if (navLink.getRel() == null) {
          navLink.setRel("http://docs.oasis-open.org/odata/ns/related/" + navPropName);
        }

        if (navLink.getInlineEntity() != null) {
          addRelRecursive(navLink.getInlineEntity());
        } else if (navLink.getInlineEntitySet() != null) {
          for (Entity curEntity : navLink.getInlineEntitySet().getEntities()) {
            addRelRecursive(curEntity);
          }
        }
      }
    }
  }

  /**
   * Gives the entities of the response, and their inline entities, the ids of their own entity sets: the entities at the
   * top only when the path has navigation segments (the serializer makes theirs from the first segment's entity set).
   */
  protected void addIds(List<Entity> entities, UriInfo uriInfo) {
    EdmEntitySet entitySet = OlingoUtils.getReturnEntitySet(uriInfo, serviceMetadata.getEdm()).orElse(null);
    if (uriInfo.getUriResourceParts().size() > 1) {
      addIds(entities, entitySet);
    }
    addInlineIds(entities, entitySet);
  }

  /**
   * Gives each inline entity the id of its own entity set (the navigation's binding target) and keys: the serializer
   * would make it from the entity set of the request. An inline entity without its keys gets none, as before.
   */
  protected void addInlineIds(List<Entity> entities, EdmBindingTarget bindingTarget) {
    for (Entity entity : entities) {
      for (Link navLink : entity.getNavigationLinks()) {
        EdmBindingTarget target = bindingTarget == null ? null : bindingTarget.getRelatedBindingTarget(navLink.getTitle());
        List<Entity> inline = navLink.getInlineEntity() != null ? List.of(navLink.getInlineEntity())
            : navLink.getInlineEntitySet() != null ? navLink.getInlineEntitySet().getEntities() : List.of();
        addIds(inline, target);
        addInlineIds(inline, target);
      }
    }
  }

  /**
   * Gives each entity the id of the given entity set and its keys, where it has none (the entities at the top of a
   * navigation path too: the serializer would make it from the first segment's entity set). An entity without its keys
   * gets none.
   */
  protected void addIds(List<Entity> entities, EdmBindingTarget bindingTarget) {
    for (Entity entity : entities) {
      try {
        if (bindingTarget instanceof EdmEntitySet && entity.getId() == null) {
          entity.setId(URI.create(oData.createUriHelper().buildCanonicalURL((EdmEntitySet) bindingTarget, entity)));
        }
      } catch (SerializerException e) {
        // a key is missing
      }
    }
  }

  /**
   * Defers serialization, so a serializer call can be chosen first and run later.
   */
  @FunctionalInterface
  public interface Serialize {

    SerializerResult serialize();
  }
}
