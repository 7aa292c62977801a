/*
 * Supplies keys and types for platform events, which are SObjects whose API name ends in "__e".
 * Keys come from a describeGlobal call filtered on that suffix. The input type is built
 * dynamically by an input enricher working on a DynamicObjectBuilderManager rooted at an object
 * type with the key as its id. The output type is delegated to the shared SObject output builder.
 * Each call obtains the connection and MetadataService afresh from the context, so no state
 * persists between calls.
 */
package org.mule.extension.salesforce.internal.metadata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.api.metadata.DescribeGlobalResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.metadata.util.MetadataUtil;
import org.mule.extension.salesforce.internal.metadata.util.enricher.InputMetadataEnricherFactoryCreator;
import org.mule.extension.salesforce.internal.metadata.util.enricher.MetadataEnricherFactory;
import org.mule.extension.salesforce.internal.service.MetadataService;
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
 * This metadata resolver is used to get metadata on the payload of platform events.
 */
public class PlatformEventMetadataResolver implements InputTypeResolver<String>, TypeKeysResolver, OutputTypeResolver<String> {

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {

    SalesforceConnection salesforceConnection = MetadataUtil.extractConnection(metadataContext);
    MetadataService metadataService = salesforceConnection.getMetadataService();

    // The object type's id is set to the event name, so the resulting type is identified by that
    // key.
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    DynamicObjectBuilderManager currentDynamicObjectBuilderManager =
        new DynamicObjectBuilderManager(typeBuilder.objectType().id(metadataKey));
    // The creator picks the input-side enricher, which shapes the fields the builder manager
    // collects for publishing an event.
    InputMetadataEnricherFactoryCreator outputMetadataEnricherFactoryCreator = new InputMetadataEnricherFactoryCreator();
    MetadataEnricherFactory currentMetadataEnricherFactory =
        outputMetadataEnricherFactoryCreator.createMetadataEnricherFactory(currentDynamicObjectBuilderManager, metadataKey,
                                                                           0);
    // computeMetadata describes the event through the service, lets the enricher populate the
    // builder, and returns the built type.
    return MetadataUtil.computeMetadata(metadataService, currentMetadataEnricherFactory, metadataKey,
                                        currentDynamicObjectBuilderManager);

  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    // The output is resolved in the same way as for an ordinary SObject of this name.
    return MetadataUtil.buildOutputMetadataForSObject(metadataContext, metadataKey);
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    Set<MetadataKey> metadataKeys = new HashSet<>();

    SalesforceConnection salesforceConnection = MetadataUtil.extractConnection(metadataContext);
    MetadataService metadataService = salesforceConnection.getMetadataService();

    // An empty map and a zero-second ReadTimeoutParams are passed.
    DescribeGlobalResult describeGlobalResult =
        metadataService.describeGlobal(new HashMap<>(), new ReadTimeoutParams(0, TimeUnit.SECONDS));
    // A null result or a null sobjects list yields an empty key set instead of an error.
    if (describeGlobalResult != null) {
      List<DescribeGlobalResult.DescribeGlobalSObjectResult> sobjects = describeGlobalResult.getSobjects();
      if (sobjects != null) {
        for (DescribeGlobalResult.DescribeGlobalSObjectResult sobject : sobjects) {
          // Filter the sobjects according to the platform event suffix
          String key = sobject.getName();
          // The check is case-sensitive, so "Foo__E" is excluded, and a null name is rejected
          // without an exception.
          if (StringUtils.endsWith(key, "__e")) {
            // Label "Order Event" with name "Order_Event__e" is shown as "Order Event
            // (Order_Event__e)".
            String displayName = String.format("%s (%s)", sobject.getLabel(), key);
            MetadataKey dataKey = MetadataKeyBuilder.newKey(sobject.getName()).withDisplayName(displayName).build();
            metadataKeys.add(dataKey);
          }
        }
      }
    }

    // Returned as a HashSet, so the order of the describe result is not kept.
    return metadataKeys;
  }


  @Override
  public String getCategoryName() {
    return "PlatformEventMetadataResolver";
  }

  @Override
  public String getResolverName() {
    return PlatformEventMetadataResolver.class.getName();
  }

}
