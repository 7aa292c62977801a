/*
 * Lists the metadata keys for the message listener: one key per API endpoint that has at least one
 * operation whose method equals the publish label, keyed by the endpoint path and collected into a
 * set.
 */
package org.mule.extension.async.apikit.internal.metadata;

import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.extension.async.apikit.internal.validation.AsyncOperation;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class MessageListenerMetadataKeyResolver implements TypeKeysResolver {

  @Override
  public String getCategoryName() {
    return "MessageListenerResolver";
  }

  @Override
  public String getResolverName() {
    return "MessageListenerMetadataKeyResolver";
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext)
      throws MetadataResolvingException {
    AsyncConfig config = (AsyncConfig) metadataContext.getConfig().get();
    // Throws a resolving exception while the config is not yet initialized, so the API model is
    // read only after initialization.
    MetadataFactory.exitIfNotReady(config);
    return config.getApi().endPoints()
        .stream()
        .filter(e -> e.operations().stream().anyMatch(op -> op.method().value().equals(AsyncOperation.PUBLISH.label())))
        .map(e -> MetadataKeyBuilder.newKey(e.path().value()).build())
        .collect(Collectors.toSet());
  }
  
}
