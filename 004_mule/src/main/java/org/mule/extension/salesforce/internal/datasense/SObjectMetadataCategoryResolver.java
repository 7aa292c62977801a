/*
 * Resolves DataSense metadata for Salesforce sObjects and also serves as the query entity
 * resolver. Keys come from a global describe of the org, one per sObject. For input and output
 * types, each method builds an object type whose id is the sObject key and wraps it in a
 * DynamicObjectBuilderManager with an SObjectFieldFinder. It then creates a metadata enricher
 * factory and lets SObjectMetadataAgregator fill the builder before reading the finished type
 * back. The entity methods delegate to getKeys and getInputMetadata, so query entities see the
 * same keys and input shape. Every call builds its services from the connection in its own
 * context.
 */
package org.mule.extension.salesforce.internal.datasense;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.MetadataUtil;
import org.mule.extension.salesforce.internal.datasense.util.SObjectFieldFinder;
import org.mule.extension.salesforce.internal.datasense.util.SObjectMetadataAgregator;
import org.mule.extension.salesforce.internal.datasense.util.enricher.InputMetadataEnricherFactoryCreator;
import org.mule.extension.salesforce.internal.datasense.util.enricher.MetadataEnricherFactory;
import org.mule.extension.salesforce.internal.datasense.util.enricher.OutputMetadataEnricherFactoryCreator;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeGlobalResultDTO;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.QueryEntityResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class SObjectMetadataCategoryResolver
    implements
    InputTypeResolver<String>,
    TypeKeysResolver,
    OutputTypeResolver<String>,
    QueryEntityResolver {

  /**
   * Each resolver call obtains a MetadataAPIService from this factory using that call's SOAP
   * connection.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  @Override
  public String getCategoryName() {
    return "SObjectMetadataCategory";
  }

  @Override
  public Set<MetadataKey> getEntityKeys(MetadataContext metadataContext)
      throws MetadataResolvingException, ConnectionException {
    // Query entities reuse the key list of getKeys, so both listings always match.
    return getKeys(metadataContext);
  }

  @Override
  public MetadataType getEntityMetadata(MetadataContext context, String entityId)
      throws MetadataResolvingException, ConnectionException {
    // Entity metadata is the input shape, built with the input enricher creator rather than the
    // output one.
    return getInputMetadata(context, entityId);
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {

    final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    MetadataAPIService metadataService = serviceFactory.metadataService(soapConnection);

    // The object type takes the key as its id, so the resolved type is identified by the sObject
    // name.
    final BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    final DynamicObjectBuilderManager currentDynamicObjectBuilderManager =
        new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataService), typeBuilder.objectType()
            .id(metadataKey));

    // This output creator is the only step that differs from getInputMetadata, which uses the
    // input creator here; the rest of the flow is the same.
    final OutputMetadataEnricherFactoryCreator outputMetadataEnricherFactoryCreator =
        new OutputMetadataEnricherFactoryCreator(metadataService);

    // The factory is created for this key and the same builder manager the aggregator receives, so
    // enrichers and aggregator fill one shared builder.
    MetadataEnricherFactory currentMetadataEnricherFactory =
        outputMetadataEnricherFactoryCreator.createMetadataEnricherFactory(currentDynamicObjectBuilderManager, metadataKey, 0);

    final SObjectMetadataAgregator sObjectMetadataAgregator =
        new SObjectMetadataAgregator(currentMetadataEnricherFactory, metadataKey, currentDynamicObjectBuilderManager,
                                     metadataService);
    // Any exception, checked or runtime, thrown while computing the fields becomes a
    // MetadataResolvingException that names the key, uses FailureCode.UNKNOWN and keeps the cause.
    try {
      sObjectMetadataAgregator.computeMetadata();
    } catch (Exception e) {
      throw new MetadataResolvingException("Unable to resolve metadata for: " + metadataKey, FailureCode.UNKNOWN, e);
    }

    // Read only after computeMetadata has run, so the returned type includes everything the
    // aggregator added to the builder.
    return currentDynamicObjectBuilderManager.getMetadata();
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {

    final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    MetadataAPIService metadataService = serviceFactory.metadataService(soapConnection);

    DescribeGlobalResultDTO describeGlobalResult = metadataService.describeGlobal(Collections.emptyMap());
    List<DescribeGlobalResultDTO.DescribeGlobalSObjectResultDTO> sobjects = describeGlobalResult.getSobjects();

    // If the describe result carries no sObject list, an empty, immutable set is returned instead
    // of an error.
    Set<MetadataKey> metadataKeys = Collections.emptySet();
    if (sobjects != null) {
      // Each key uses the sObject's API name as its id, which is the value later passed back as
      // metadataKey, and its label for display.
      metadataKeys = sobjects.stream()
          .map(sobject -> MetadataKeyBuilder.newKey(sobject.getName())
              .withDisplayName(sobject.getLabel()).build())
          .collect(Collectors.toSet());
    }

    return metadataKeys;
  }

  @Override
  public String getResolverName() {
    return SObjectMetadataCategoryResolver.class.getName();
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {

    final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    MetadataAPIService metadataService = serviceFactory.metadataService(soapConnection);

    final BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    final DynamicObjectBuilderManager currentDynamicObjectBuilderManager =
        new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataService), typeBuilder.objectType()
            .id(metadataKey));

    // Input enrichers are chosen here; apart from this creator the steps mirror getOutputType.
    final InputMetadataEnricherFactoryCreator outputMetadataEnricherFactoryCreator =
        new InputMetadataEnricherFactoryCreator(metadataService);

    MetadataEnricherFactory currentMetadataEnricherFactory =
        outputMetadataEnricherFactoryCreator.createMetadataEnricherFactory(currentDynamicObjectBuilderManager, metadataKey, 0);

    final SObjectMetadataAgregator sObjectMetadataAgregator =
        new SObjectMetadataAgregator(currentMetadataEnricherFactory, metadataKey, currentDynamicObjectBuilderManager,
                                     metadataService);
    try {
      // Failures are wrapped exactly as in getOutputType, with the key named in the message.
      sObjectMetadataAgregator.computeMetadata();
    } catch (Exception e) {
      throw new MetadataResolvingException("Unable to resolve metadata for: " + metadataKey, FailureCode.UNKNOWN, e);
    }

    return currentDynamicObjectBuilderManager.getMetadata();
  }
}
