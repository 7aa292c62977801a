/*
 * Resolves types and keys for SObjects by delegating to the connection's metadata service and to
 * MetadataUtil. Keys come from one global describe, with one key per SObject that gives its API
 * name and label. Input and output types for a chosen key are built by MetadataUtil. The
 * query-entity methods reuse the key and input-type paths, so DataSense queries see the same
 * entities and shapes as the operations.
 */
package org.mule.extension.salesforce.internal.metadata;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.metadata.DescribeGlobalResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.metadata.util.MetadataUtil;
import org.mule.extension.salesforce.internal.service.MetadataService;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.QueryEntityResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

/**
 * An {@link InputTypeResolver}, {@link TypeKeysResolver}, {@link OutputTypeResolver} and {@link QueryEntityResolver} for
 * the {@code SObject} type.
 */
public class SObjectMetadataResolver implements InputTypeResolver<String>, TypeKeysResolver, OutputTypeResolver<String>, QueryEntityResolver {

  @Override
  public String getCategoryName() {
    return "SObjectMetadataCategory";
  }

  @Override
  public Set<MetadataKey> getEntityKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    // Query entities are the same set as the type keys, so every SObject offered as a key can also
    // be picked in a query builder.
    return getKeys(metadataContext);
  }

  @Override
  public MetadataType getEntityMetadata(MetadataContext metadataContext, String s) throws MetadataResolvingException, ConnectionException {
    // Entity metadata is the input type for that SObject, so a query entity and an operation input
    // for the same key have one shape.
    return getInputMetadata(metadataContext, s);
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String key) throws MetadataResolvingException, ConnectionException {
    // Output types are built separately from input types by MetadataUtil, so for the same key the
    // two may differ.
    return MetadataUtil.buildOutputMetadataForSObject(metadataContext, key);
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    SalesforceConnection salesforceConnection = MetadataUtil.extractConnection(metadataContext);
    MetadataService metadataService = salesforceConnection.getMetadataService();
    // Each key request makes one global describe call with an empty header map; nothing is cached
    // here between calls.
    DescribeGlobalResult describeGlobalResult = metadataService.describeGlobal(Collections.emptyMap(), new ReadTimeoutParams(0, TimeUnit.SECONDS));
    List<DescribeGlobalResult.DescribeGlobalSObjectResult> sobjects = describeGlobalResult.getSobjects();
    // If the describe returns no SObject list, an empty set is returned rather than failing.
    Set<MetadataKey> metadataKeys = Collections.emptySet();
    if(sobjects != null) {
      // Each key id is the SObject API name and its display name is the label, so the user sees
      // labels while the API name is what gets resolved.
      metadataKeys = sobjects.stream()
          .map(sobject -> MetadataKeyBuilder.newKey(sobject.getName())
              .withDisplayName(sobject.getLabel())
              .build())
          .collect(Collectors.toSet());
    }
    return metadataKeys;
  }

  @Override
  public String getResolverName() {
    // Returns the fully qualified class name, while the other resolvers shown return a simple
    // name.
    return SObjectMetadataResolver.class.getName();
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String key) throws MetadataResolvingException, ConnectionException {
    return MetadataUtil.buildInputMetadataForSObject(metadataContext, key);
  }
}
