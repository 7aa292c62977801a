/*
 * Turns a flow's entity collection response into serialized OData output, and parses inbound
 * collection payloads with Olingo's deserializer for a given entity type. serialize first applies
 * query options to the collection, built from the flow's response parameters and the raw request
 * URI, then adds entity ids. It then obtains a deferred Serialize function and runs it, returning
 * the stream with the negotiated media type and the flow's metadata as attributes. Module
 * exceptions pass through unchanged, and any other failure becomes a SerializationException.
 */
package org.mule.extension.internal.handlers;

import java.io.InputStream;

import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.deserializer.DeserializerException;
import org.apache.olingo.server.api.serializer.EntityCollectionSerializerOptions;
import org.apache.olingo.server.api.serializer.ODataSerializer;
import org.apache.olingo.server.api.serializer.SerializerException;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.queryoption.FormatOption;
import org.mule.extension.api.serialization.CollectionSuccessResponse;
import org.mule.extension.internal.exception.DeserializationException;
import org.mule.extension.internal.exception.SerializationException;
import org.mule.extension.internal.serialization.queryoptions.QueryOptionModifier;
import org.mule.extension.internal.utils.OlingoUtils;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class EntityCollectionResponseHandler extends ResponseHandler<EntityCollection, CollectionSuccessResponse> {

  public EntityCollectionResponseHandler(OData odata, ServiceMetadata serviceMetadata) {
    super(odata, serviceMetadata);
  }

  @Override
  protected EntityCollection deserialize(InputStream inboundContent, ContentType inboundContentType, EdmEntityType entityType) {
    // Olingo's DeserializerException is rewrapped as DeserializationException, with the original
    // kept as cause.
    try {
      return oData.createDeserializer(inboundContentType, serviceMetadata).entityCollection(inboundContent, entityType)
          .getEntityCollection();
    } catch (DeserializerException e) {
      throw new DeserializationException("An error occurred while deserializing entity collection", e);
    }
  }

  @Override
  protected Result<InputStream, MultiMap<String, Object>> serialize(EntityCollection entityCollection,
                                                                   CollectionSuccessResponse flowResponse, UriInfo uriInfo,
                                                                   ODataRequest request, ContentType responseFormat) {
    try {
      ContentType outputFormat = getResponseFormat(responseFormat);
      // Query options are applied in place before ids and serialization; when the flow gave no
      // response parameters, null is passed to QueryOptionModifier.build.
      QueryOptionModifier.build(flowResponse.getResponseParameters().orElse(null),
                                request.getRawRequestUri(), uriInfo)
          .apply(entityCollection);
      // addIds reads the entity list after the query options have run, so it sees the modified
      // collection.
      addIds(entityCollection.getEntities(), uriInfo);
      // The entity type comes from the URI's return type and is null when the Optional is empty.
      Serialize serialize = getSerializationFunctionByUriResourceType(entityCollection, oData.createSerializer(outputFormat),
                                                                      OlingoUtils.getReturnEntityType(uriInfo)
                                                                          .orElse(null),
                                                                      uriInfo,
                                                                      request.getRawBaseUri());
      // serialize() runs only here, so failures inside the deferred function surface in this try
      // block.
      return Result.<InputStream, MultiMap<String, Object>>builder().output(serialize.serialize().getContent())
          .mediaType(MediaType.parse(outputFormat.toContentTypeString()))
          .attributes(flowResponse.getFlowResponseMetadataProperties()).build();
    } catch (ModuleException e) {
      throw e;
    } catch (Exception e) {
      throw new SerializationException("Exception while serializing Entity Collection", e);
    }
  }

  /**
   * Collections add no suffix to the context URL.
   */
  @Override
  protected void addSuffix(UriResource uriResource, ContextURL.Builder builder) {

  }

  @Override
  protected Serialize getSerializationFunctionByUriResourceType(EntityCollection content,
                                                                ODataSerializer serializer,
                                                                EdmEntityType entityType,
                                                                UriInfo uriInfo, String rawBaseUri) {
    // Deferred: the format check and the serializer call run only when serialize() is invoked.
    return () -> {
      final FormatOption formatOption = uriInfo.getFormatOption();
      final String format = formatOption != null ? formatOption.getFormat() : null;
      // The check reads the $format URI option, not the negotiated response format, so XML output
      // chosen without a $format option skips addRelRecursive.
      if ("xml".equalsIgnoreCase(format) || "application/xml".equalsIgnoreCase(format)) {
        for (Entity entity : content) {
          addRelRecursive(entity);
        }
      }
      try {
        // Count, expand and select options come straight from the request URI, and the context URL
        // is built from the raw base URI.
        return serializer.entityCollection(serviceMetadata, entityType, content,
                                           EntityCollectionSerializerOptions.with()
                                               .contextURL(getContextUrl(rawBaseUri, uriInfo))
                                               .count(uriInfo.getCountOption())
                                               .expand(uriInfo.getExpandOption())
                                               .select(uriInfo.getSelectOption())
                                               .build());
      } catch (SerializerException e) {
        throw new SerializationException("Exception while serializing Entity Collection", e);
      }
    };
  }
}
