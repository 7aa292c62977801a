/*
 * Supplies metadata keys and types for Apex REST calls. getKeys reads the Apex class names from
 * the configuration found through the metadata context and gives one key per class, with one child
 * per HTTP method. The input and output resolvers both return an open object type, whatever key is
 * chosen.
 */
package org.mule.extension.salesforce.internal.metadata;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.ApexRestMetadataKey;
import org.mule.extension.salesforce.internal.metadata.util.MetadataUtil;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

/**
 * Keys of the Apex REST classes named in the configuration's Apex settings, each with the HTTP methods it can be called
 * with; requests and answers are JSON objects.
 */
public class ApexRestMetadataResolver implements TypeKeysResolver, InputTypeResolver<ApexRestMetadataKey>,
    OutputTypeResolver<ApexRestMetadataKey> {

  /**
   * These five child keys are offered under every class, in this order.
   */
  private static final List<String> HTTP_METHODS = List.of("GET", "POST", "PUT", "PATCH", "DELETE");

  @Override
  public String getCategoryName() {
    return "ApexRestMetadataCategory";
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    // The class names come from the Apex parameters of the configuration that MetadataUtil
    // extracts from the context.
    List<String> classNames = MetadataUtil.extractApexConfiguration(metadataContext).getApexParameters().getApexClassNames();
    // When no class names are configured, the result is no keys rather than a failure.
    if (classNames == null) {
      return Collections.emptySet();
    }
    // Example: class names [Orders] give one key Orders, of part className, with children GET,
    // POST, PUT, PATCH and DELETE, each of part methodName.
    return classNames.stream().map(className -> {
      MetadataKeyBuilder key = MetadataKeyBuilder.newKey(className).withPartName("className");
      HTTP_METHODS.forEach(method -> key.withChild(MetadataKeyBuilder.newKey(method).withPartName("methodName")));
      return key.build();
    }).collect(Collectors.toSet());
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, ApexRestMetadataKey key) {
    return objectType();
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, ApexRestMetadataKey key) {
    return objectType();
  }

  private MetadataType objectType() {
    // An open object type allows any fields, so bodies are not checked against a fixed shape. A
    // new type is built on each call.
    return new BaseTypeBuilder(JavaTypeLoader.JAVA).objectType().open().build();
  }
}
