/*
 * Serializes a single-entity flow response into OData output, either the whole entity or one
 * primitive or complex property addressed by the last URI segment, and parses inbound
 * single-entity payloads. serialize rejects an entity with no properties as not found, adds its
 * id, picks a deferred Serialize function from the type kind of the last URI resource part, then
 * runs it. For property paths, getPropertyContainer walks the URI parts to find the entity or
 * complex value that holds the requested property, and only then is the primitive or complex
 * serializer built. Already-typed failures pass through; others become SerializationException.
 */
package org.mule.extension.internal.handlers;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionException;

import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.deserializer.DeserializerException;
import org.apache.olingo.server.api.serializer.ComplexSerializerOptions;
import org.apache.olingo.server.api.serializer.EntitySerializerOptions;
import org.apache.olingo.server.api.serializer.ODataSerializer;
import org.apache.olingo.server.api.serializer.PrimitiveSerializerOptions;
import org.apache.olingo.server.api.serializer.SerializerException;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceKind;
import org.apache.olingo.server.api.uri.UriResourcePartTyped;
import org.apache.olingo.server.api.uri.UriResourceProperty;
import org.apache.olingo.server.api.uri.queryoption.FormatOption;
import org.mule.extension.api.serialization.SuccessResponse;
import org.mule.extension.internal.exception.DeserializationException;
import org.mule.extension.internal.exception.SerializationException;
import org.mule.extension.internal.exception.error.ODataError;
import org.mule.extension.internal.utils.OlingoUtils;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class EntityResponseHandler extends ResponseHandler<Entity, SuccessResponse> {

  public EntityResponseHandler(OData odata, ServiceMetadata serviceMetadata) {
    super(odata, serviceMetadata);
  }

  /**
   * Olingo's DeserializerException is rewrapped with the entity type's name in the message.
   */
  @Override
  protected Entity deserialize(InputStream inboundContent, ContentType inboundContentType, EdmEntityType entityType) {
    try {
      return oData.createDeserializer(inboundContentType, serviceMetadata).entity(inboundContent, entityType).getEntity();
    } catch (DeserializerException e) {
      throw new DeserializationException(String.format("An error occurred while deserializing entity %s",
                                                       entityType.getName()),
                                         e);
    }
  }

  @Override
  protected Result<InputStream, MultiMap<String, Object>> serialize(Entity entity, SuccessResponse flowResponse, UriInfo uriInfo,
                                                                   ODataRequest request, ContentType responseFormat) {
    try {
      // An entity without properties is treated as absent: the 404 ODataApplicationException is
      // wrapped in CompletionException, which ODataExceptionHandler unwraps and maps to NOT_FOUND.
      if (entity.getProperties().isEmpty()) {
        throw new CompletionException(new ODataApplicationException("Entity Not Found",
                                                                   HttpStatusCode.NOT_FOUND.getStatusCode(), Locale.ENGLISH));
      }
      // addIds takes a list, so the single entity goes in as an immutable one-element list.
      addIds(List.of(entity), uriInfo);
      ContentType outputFormat = getResponseFormat(responseFormat);
      // The return entity type is null when the URI yields none; only the whole-entity path passes
      // it on to the serializer.
      Serialize serialize = getSerializationFunctionByUriResourceType(entity,
                                                                      oData.createSerializer(outputFormat),
                                                                      OlingoUtils.getReturnEntityType(uriInfo)
                                                                          .orElse(null),
                                                                      uriInfo,
                                                                      request.getRawBaseUri());
      // serialize() runs here, so exceptions thrown inside the deferred function are caught by
      // this try.
      return Result.<InputStream, MultiMap<String, Object>>builder().output(serialize.serialize().getContent())
          .mediaType(MediaType.parse(outputFormat.toContentTypeString()))
          .attributes(flowResponse.getFlowResponseMetadataProperties()).build();
    } catch (CompletionException | ModuleException e) {
      throw e;
    } catch (Exception e) {
      throw new SerializationException("Exception while serializing Entity", e);
    }
  }

  /**
   * Entity sets and navigation properties get the ENTITY suffix and $ref gets the REFERENCE
   * suffix; any other resource kind leaves the builder without a suffix.
   */
  @Override
  protected void addSuffix(UriResource uriResource, ContextURL.Builder builder) {
    UriResourceKind kind = uriResource.getKind();

    if (UriResourceKind.entitySet.equals(kind) || UriResourceKind.navigationProperty.equals(kind)) {
      builder.suffix(ContextURL.Suffix.ENTITY);
    } else if (UriResourceKind.ref.equals(kind)) {
      builder.suffix(ContextURL.Suffix.REFERENCE);
    }
  }

  @Override
  protected Serialize getSerializationFunctionByUriResourceType(Entity content,
                                                                ODataSerializer serializer,
                                                                EdmEntityType entityType,
                                                                UriInfo uriInfo, String rawBaseUri) {
    // The last URI segment decides what is serialized: /Products(1) ends in an entity, while
    // /Products(1)/Name ends in a primitive property.
    UriResource lastResourcePart = OlingoUtils.getUriLastResourcePart(uriInfo);
    if (lastResourcePart instanceof UriResourcePartTyped) {
      EdmTypeKind typeKind = ((UriResourcePartTyped) lastResourcePart).getType().getKind();
      ContextURL contextUrl = getContextUrl(rawBaseUri, uriInfo);
      if (EdmTypeKind.ENTITY.equals(typeKind)) {
        return getEntitySerialize(serializer, uriInfo, content, entityType, contextUrl);
      }

      if (EdmTypeKind.PRIMITIVE.equals(typeKind) || EdmTypeKind.COMPLEX.equals(typeKind)) {
        // Primitive and complex results are read from the matching property of the returned
        // entity, or of the complex property that contains it.
        return getPropertySerialize(serializer, getPropertyContainer(content, uriInfo, lastResourcePart),
                                    (UriResourceProperty) lastResourcePart, typeKind, contextUrl);
      }
      // Other type kinds, such as enum or definition types, have no serializer here and fail with
      // INTERNAL_SERVER_ERROR.
      throw new ModuleException(String.format("Unable to find serializer for EDM Type %s", typeKind),
                                ODataError.INTERNAL_SERVER_ERROR);
    } else {
      // Last parts without a type are reported by their resource kind, also with
      // INTERNAL_SERVER_ERROR.
      throw new ModuleException(String.format("Unable to find serializer for %s", lastResourcePart.getKind()),
                                ODataError.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * The property is looked up by its EDM name in the container, and a missing value fails at once,
   * before any serializer runs.
   */
  private Serialize getPropertySerialize(ODataSerializer serializer, Entity entity, UriResourceProperty lastResourcePart,
                                         EdmTypeKind typeKind, ContextURL contextUrl) {
    EdmProperty edmProperty = lastResourcePart.getProperty();
    Property property = entity.getProperty(edmProperty.getName());
    if (property == null) {
      throw new SerializationException(String.format("Property %s not found", edmProperty.getName()));
    }
    if (EdmTypeKind.PRIMITIVE.equals(typeKind)) {
      return getPrimitiveSerialize(serializer, property, edmProperty, contextUrl);
    } else if (EdmTypeKind.COMPLEX.equals(typeKind)) {
      return getComplexSerialize(serializer, property, edmProperty, contextUrl);
    }
    return null;
  }

  /**
   * Walks the URI parts before the last one, compared by identity, and narrows the container at
   * each complex property. For /People(1)/Address/City, People sets the container to the returned
   * entity and Address wraps its complex value's properties in a new Entity. City then stops the
   * loop, so City is looked up among Address's fields.
   */
  private Entity getPropertyContainer(Entity entity, UriInfo uriInfo, UriResource lastResourcePart) {
    Entity container = entity;
    for (UriResource part : uriInfo.getUriResourceParts()) {
      if (part == lastResourcePart) {
        break;
      }
      if (UriResourceKind.entitySet.equals(part.getKind()) || UriResourceKind.navigationProperty.equals(part.getKind())) {
        // An entity set or navigation part resets the container to the returned entity itself, not
        // to anything inside it.
        container = entity;
      } else if (part instanceof UriResourceProperty) {
        Property property = container.getProperty(((UriResourceProperty) part).getProperty().getName());
        // A missing or non-complex property ends the walk early, so the property is looked up in
        // the container reached so far.
        if (property == null || !property.isComplex() || property.asComplex() == null) {
          return container;
        }
        // The temporary Entity exists only so getProperty lookups work on the complex value's
        // fields; only the property taken from it gets serialized.
        Entity nested = new Entity();
        property.asComplex().getValue().forEach(nested::addProperty);
        container = nested;
      }
    }
    return container;
  }

  private Serialize getComplexSerialize(ODataSerializer serializer, Property property, EdmProperty edmProperty,
                                        ContextURL contextURL) {
    // Deferred until serialize(); the property type is cast to EdmComplexType, matching the
    // COMPLEX type kind that selected this path.
    return () -> {
      try {
        return serializer.complex(serviceMetadata, (EdmComplexType) edmProperty.getType(), property,
                                  ComplexSerializerOptions.with().contextURL(contextURL)
                                      .build());
      } catch (SerializerException e) {
        throw new SerializationException(String.format("An error occurred while serializing complex property %s",
                                                       edmProperty.getName()),
                                         e);
      }
    };
  }

  private Serialize getPrimitiveSerialize(ODataSerializer serializer, Property property, EdmProperty edmProperty,
                                          ContextURL contextURL) {
    return () -> {
      try {
        // Scale, nullability, precision, max length and unicode facets come from the EDM property
        // definition, so the value is formatted as the metadata declares.
        return serializer.primitive(serviceMetadata, (EdmPrimitiveType) edmProperty.getType(), property,
                                    PrimitiveSerializerOptions.with()
                                        .contextURL(contextURL)
                                        .scale(edmProperty.getScale())
                                        .nullable(edmProperty.isNullable())
                                        .precision(edmProperty.getPrecision())
                                        .maxLength(edmProperty.getMaxLength())
                                        .unicode(edmProperty.isUnicode()).build());
      } catch (SerializerException e) {
        throw new SerializationException(String.format("An error occurred while serializing primitive property %s",
                                                       edmProperty.getName()), e);
      }
    };
  }

  private Serialize getEntitySerialize(ODataSerializer serializer, UriInfo uriInfo, Entity entity, EdmEntityType entityType,
                                       ContextURL contextURL) {
    // As in the collection handler, addRelRecursive runs only when the $format option asks for
    // XML, and it runs before the entity is serialized.
    return () -> {
      final FormatOption formatOption = uriInfo.getFormatOption();
      final String format = formatOption != null ? formatOption.getFormat() : null;
      if ("xml".equalsIgnoreCase(format) || "application/xml".equalsIgnoreCase(format)) {
        addRelRecursive(entity);
      }
      try {
        // Expand and select options come from the request URI.
        return serializer.entity(serviceMetadata, entityType, entity,
                                 EntitySerializerOptions.with()
                                     .contextURL(contextURL)
                                     .expand(uriInfo.getExpandOption())
                                     .select(uriInfo.getSelectOption())
                                     .build());
      } catch (SerializerException e) {
        throw new SerializationException(String.format("An error occurred while serializing entity %s", entity.getType()),
                                         e);
      }
    };
  }
}
