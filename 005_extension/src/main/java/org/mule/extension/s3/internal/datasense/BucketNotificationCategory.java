/*
 * Gives Mule's metadata system one fixed key, TopicConfiguration, and describes both the input and
 * the output for it as the TopicConfiguration model type. getKeys builds that one-entry set on
 * each call. The type methods ignore the key they receive, so any key resolves to the same type,
 * and neither method uses the connection.
 */
package org.mule.extension.s3.internal.datasense;

import java.util.HashSet;
import java.util.Set;

import org.mule.extension.s3.api.model.TopicConfiguration;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class BucketNotificationCategory implements InputTypeResolver<String>, TypeKeysResolver, OutputTypeResolver<String> {

  @Override
  public String getResolverName() {
    // The resolver name and the category name below identify this class to the metadata framework;
    // the input, output and key resolver roles all share them.
    return "BucketNotification";
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String key)
          throws MetadataResolvingException, ConnectionException {
    // The type is loaded from the class through the context's type loader on every call; the key
    // argument is never consulted.
    return metadataContext.getTypeLoader().load(TopicConfiguration.class);
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String key)
          throws MetadataResolvingException, ConnectionException {
    return metadataContext.getTypeLoader().load(TopicConfiguration.class);
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext context) throws MetadataResolvingException, ConnectionException {
    Set<MetadataKey> mdkSet = new HashSet<>();
    MetadataKey key = MetadataKeyBuilder.newKey("TopicConfiguration").withDisplayName("Topic Configuration").build();
    mdkSet.add(key);
    return mdkSet;
  }

  @Override
  public String getCategoryName() {
    return "MetadataResolver";
  }
}
