/*
 * Resolves the input type for the publish operation from the channel name in its parameters. The
 * runtime channel is mapped to its spec channel, and the producer operation for that channel is
 * looked up. The schemas of that operation's response payloads are merged and passed, with their
 * media types, to MetadataFactory. A missing operation or an absence of payloads gives any.
 */
package org.mule.extension.async.apikit.internal.metadata;

import amf.apicontract.client.platform.model.domain.Operation;
import amf.core.client.platform.model.domain.Shape;
import amf.shapes.client.platform.model.domain.UnionShape;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.extension.async.apikit.internal.operations.PublishParameters;
import org.mule.extension.async.apikit.internal.parser.AsyncApiUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

public class PublishInputTypeResolver implements InputTypeResolver<PublishParameters> {

  @Override
  public String getCategoryName() {
    return "PublishOperationResolver";
  }

  @Override
  public String getResolverName() {
    return "PublishInputTypeResolver";
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, final PublishParameters key)
      throws MetadataResolvingException {
    AsyncConfig config = (AsyncConfig) metadataContext.getConfig().get();
    MetadataFactory.exitIfNotReady(config);

    // The registry translates the channel name used at runtime into the channel path declared in
    // the spec, which the operation lookup expects.
    String specChannel = config.getChannelBasedRegistry().getSpecChannelByRuntimeChannel(key.getChannelName());

    // Unlike the listener resolver, an unknown channel is not an error here and simply resolves to
    // any.
    final Optional<Operation> operation = AsyncApiUtils.getProducerOperation(config.getApi(), specChannel);
    if (!operation.isPresent()) {
      return MetadataFactory.getDefaultMetadataType(metadataContext);
    }

    // Payloads come from the operation's responses, whereas the listener output type reads
    // requests.
    List<Shape> shapes = operation.get().responses()
        .stream()
        .flatMap(r -> r.payloads().stream())
        .map(p -> p.schema())
        .collect(Collectors.toList());

    // Media types are kept in payload order without nulls or duplicates, and the first one selects
    // the conversion path.
    List<String> schemaTypes = operation.get().responses()
        .stream()
        .flatMap(r -> r.payloads().stream())
        .map(p -> p.mediaType().value())
        .filter(Objects::nonNull)
        .distinct()
        .collect(Collectors.toList());

    if (shapes.isEmpty()) {
      return MetadataFactory.getDefaultMetadataType(metadataContext);
    }

    // Two or more schemas become a union so that a value matching any of them is accepted; a
    // single schema is used as is.
    Shape payloadShape = shapes.size() > 1 ? new UnionShape().withAnyOf(shapes) : shapes.get(0);
    return new MetadataFactory(metadataContext).getMetadataType(payloadShape, schemaTypes);
  }
}
