/*
 * Lists the metadata keys for the publish operation: one per endpoint that has an operation whose
 * method equals the subscribe label. Each key is the endpoint path, with one child key per server
 * name, so a selection picks both a channel and a server.
 */
package org.mule.extension.async.apikit.internal.metadata;

import amf.apicontract.client.platform.model.domain.EndPoint;
import amf.apicontract.client.platform.model.domain.Server;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.extension.async.apikit.internal.validation.AsyncOperation;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class PublishMetadataKeyResolver implements TypeKeysResolver {
  @Override
  public String getCategoryName() {
    return "PublishOperationResolver";
  }

  @Override
  public String getResolverName() {
    return "PublishMetadataKeyResolver";
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext)
      throws MetadataResolvingException, ConnectionException {
    AsyncConfig config = (AsyncConfig) metadataContext.getConfig().get();
    MetadataFactory.exitIfNotReady(config);
    return config.getApi().endPoints()
        .stream()
        .filter(e -> e.operations().stream().anyMatch(op -> op.method().value().equals(AsyncOperation.SUBSCRIBE.label())))
        .map(e -> buildObjectTypeDefinitionMetadataKey(e, config))
        .collect(Collectors.toSet());
  }

  /**
   * Children come from the endpoint's own servers when it declares any, otherwise from every
   * API-level server; two servers give two child keys under the same path.
   */
  private static MetadataKey buildObjectTypeDefinitionMetadataKey(EndPoint endPoint, AsyncConfig config) {
    MetadataKeyBuilder metadataKeyBuilder = MetadataKeyBuilder.newKey(endPoint.path().value());
    List<Server> servers = endPoint.servers().isEmpty() ? config.getApi().servers() : endPoint.servers();
    servers.forEach(s -> {
      metadataKeyBuilder.withChild(MetadataKeyBuilder.newKey(s.name().value()).build());
    });
    return metadataKeyBuilder.build();
  }
}
