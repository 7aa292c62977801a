/*
 * Resolves the output and attributes metadata for a message listener bound to one channel key. The
 * output type merges the request payload schemas of the channel's consumer operation and passes
 * them, with their media types, to MetadataFactory. The attributes type merges the Java attribute
 * classes of every protocol the channel's servers use into one open object type. Both methods
 * first require the config to be initialized.
 */
package org.mule.extension.async.apikit.internal.metadata;

import amf.apicontract.client.platform.model.domain.EndPoint;
import amf.apicontract.client.platform.model.domain.Operation;
import amf.apicontract.client.platform.model.domain.Server;
import amf.core.client.platform.model.domain.Shape;
import amf.shapes.client.platform.model.domain.UnionShape;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.extension.async.apikit.internal.parser.AsyncApiUtils;
import org.mule.extension.async.apikit.internal.protocols.ProtocolHandler;
import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.metadata.api.model.impl.DefaultObjectType;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.AttributesTypeResolver;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

public class MessageListenerOutputTypeResolver
    implements OutputTypeResolver<String>, AttributesTypeResolver<String> {

  @Override
  public String getCategoryName() {
    return "MessageListenerResolver";
  }

  @Override
  public String getResolverName() {
    return "MessageListenerOutputTypeResolver";
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String channelName)
      throws MetadataResolvingException {
    AsyncConfig config = (AsyncConfig) metadataContext.getConfig().get();
    MetadataFactory.exitIfNotReady(config);

    // A channel without a consumer operation is reported as an invalid metadata key rather than
    // resolved to an any type.
    final Optional<Operation> operation = AsyncApiUtils.getConsumerOperation(config.getApi(), channelName);
    if (!operation.isPresent()) {
      throw new MetadataResolvingException(
                                           I18nMessageFactory.createStaticMessage("No operation found for channel {}", channelName).getMessage(),
                                           FailureCode.INVALID_METADATA_KEY);
    }
    List<Shape> shapes = operation.get().requests()
        .stream()
        .flatMap(r -> r.payloads().stream())
        .map(p -> p.schema())
        .collect(Collectors.toList());

    // Media types are kept in payload order with nulls and duplicates removed, because
    // MetadataFactory chooses the conversion path from the first entry.
    List<String> schemaTypes = operation.get().requests()
        .stream()
        .flatMap(r -> r.payloads().stream())
        .map(p -> p.mediaType().value())
        .filter(Objects::nonNull)
        .distinct()
        .collect(Collectors.toList());

    // With no payload schemas at all the output is left untyped.
    if (shapes.isEmpty()) {
      return metadataContext.getTypeBuilder().anyType().build();
    }
    // Several payload schemas become one union shape, so two payloads yield anyOf of both; a
    // single schema is used as it is.
    Shape payloadShape = shapes.size() > 1 ? new UnionShape().withAnyOf(shapes) : shapes.get(0);
    return new MetadataFactory(metadataContext).getMetadataType(payloadShape, schemaTypes);
  }

  @Override
  public MetadataType getAttributesType(MetadataContext metadataContext, String channelName) throws MetadataResolvingException {

    AsyncConfig config = (AsyncConfig) metadataContext.getConfig().get();
    MetadataFactory.exitIfNotReady(config);

    // Takes the first endpoint whose path matches the key; get() throws NoSuchElementException if
    // no endpoint matches.
    EndPoint endPoint = config.getApi().endPoints().stream()
        .filter(ep -> ep.path().is(channelName))
        .findFirst()
        .get();

    // Servers declared on the channel take precedence; otherwise every server of the API applies.
    List<Server> servers = endPoint.servers().isEmpty() ? config.getApi().servers() : endPoint.servers();

    final Map<String, ObjectFieldType> fields = new TreeMap<>();
    final Map<Class<? extends TypeAnnotation>, TypeAnnotation> annotations = new HashMap<>();
    // Maps each server's protocol to its attributes class; collecting into a set means several
    // servers sharing a protocol contribute that class only once.
    final Set<? extends Class<?>> attributes = servers.stream()
        .map(s -> ProtocolHandler.messageAttributesByProtocol(ProtocolHandler.protocolByName(s.protocol().value())))
        .collect(Collectors.toSet());

    // Each load also fills the shared fields and annotations maps as a side effect, so fields from
    // all protocols accumulate there.
    final Set<ObjectType> objectTypes = attributes.stream()
        .map(attr -> getMessageAttributes(metadataContext, attr, fields, annotations))
        .collect(Collectors.toSet());

    // With one attributes class, its loaded type supplies the open restriction; with several, a
    // freshly built object type is used instead and its restriction is read the same way.
    final ObjectType objectType =
        objectTypes.size() > 1 ? metadataContext.getTypeBuilder().objectType().build() : objectTypes.iterator().next();

    final MetadataType restrictionType = objectType.getOpenRestriction().orElse(null);

    // The result is an open, Java-format object holding the merged fields, ordered by field name
    // through the TreeMap, plus the merged annotations.
    return new DefaultObjectType(fields.values(), true, restrictionType, MetadataFormat.JAVA,
                                 annotations);
  }


  /**
   * Loads the class as an object type and merges its annotations and fields into the caller's
   * maps, keyed by annotation class and field name; a later class overwrites an earlier entry with
   * the same key. The loaded type is returned so the caller can read its open restriction.
   */
  private static ObjectType getMessageAttributes(MetadataContext metadataContext, Class<?> msgAttributes,
                                                 Map<String, ObjectFieldType> fields,
                                                 Map<Class<? extends TypeAnnotation>, TypeAnnotation> annotations) {
    final ObjectType objectType = (ObjectType) metadataContext.getTypeLoader().load(msgAttributes);

    objectType.getAnnotations().forEach(annotation -> {
      final TypeAnnotation previous = annotations.put(annotation.getClass(), annotation);
    });

    objectType.getFields().forEach(f -> {
      final ObjectFieldType type = fields.put(f.getKey().getName().toString(), f);
    });

    return objectType;
  }
}
