/*
 * Resolves metadata keys plus input, output and query-entity types for Salesforce SObjects. Keys
 * come from one describeGlobal call: each SObject name becomes a key, with its label as display
 * name. Input and output types follow the same steps: a DynamicObjectBuilderManager wraps an
 * object builder identified by the key, an input or output enricher factory is made from it, and
 * an SObjectMetadataAgregator fills the builder in computeMetadata before getMetadata reads the
 * result. The query-entity methods delegate to the key and input paths. Each call builds its own
 * metadata service from the context's SOAP connection through the shared serviceFactory.
 */
package org.mule.extension.salesforce.internal.datasense;

import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.MetadataUtil;
import org.mule.extension.salesforce.internal.datasense.util.SObjectFieldFinder;
import org.mule.extension.salesforce.internal.datasense.util.SObjectMetadataAgregator;
import org.mule.extension.salesforce.internal.datasense.util.enricher.InputMetadataEnricherFactoryCreator;
import org.mule.extension.salesforce.internal.datasense.util.enricher.MetadataEnricherFactory;
import org.mule.extension.salesforce.internal.datasense.util.enricher.OutputMetadataEnricherFactoryCreator;
import org.mule.extension.salesforce.internal.service.MetadataService;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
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

/**
 * One class serves the same SObject category as type keys, input type, output type and query
 * entity.
 */
public class SObjectMetadataCategoryResolver
    implements InputTypeResolver<String>, TypeKeysResolver, OutputTypeResolver<String>, QueryEntityResolver {

  /**
   * One factory per resolver instance, used by every method to make a metadata service for the
   * current connection.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  @Override
  public String getCategoryName() {
    return "SObjectMetadataCategory";
  }

  @Override
  public Set<MetadataKey> getEntityKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    // Query entities are the same set of SObject names as the type keys.
    return getKeys(metadataContext);
  }

  @Override
  public MetadataType getEntityMetadata(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    // Query-entity metadata uses the input shape, built with the input enricher factory.
    return getInputMetadata(metadataContext, metadataKey);
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    MetadataService metadataService = serviceFactory.metadataService(soapConnection);
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    // The builder id is the key, so the resulting object type is identified by the SObject name.
    DynamicObjectBuilderManager currentDynamicObjectBuilderManager =
        new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataService),
                                        typeBuilder.objectType()
                                            .id(metadataKey));
    OutputMetadataEnricherFactoryCreator outputMetadataEnricherFactoryCreator =
        new OutputMetadataEnricherFactoryCreator(metadataService);
    // The output enricher factory is the only step that differs from getInputMetadata; it and the
    // aggregator share the same builder manager.
    MetadataEnricherFactory currentMetadataEnricherFactory =
        outputMetadataEnricherFactoryCreator.createMetadataEnricherFactory(currentDynamicObjectBuilderManager, metadataKey, 0);
    SObjectMetadataAgregator sObjectMetadataAgregator =
        new SObjectMetadataAgregator(currentMetadataEnricherFactory, metadataKey, currentDynamicObjectBuilderManager,
                                     metadataService);
    try {
      // Must run before getMetadata, since it is what fills the manager's builder; on failure no
      // type is returned.
      sObjectMetadataAgregator.computeMetadata();
    } catch (InvalidSObjectException | InvalidRequestDataException | UnableToRetrieveResponseException e) {
      throw new MetadataResolvingException(e.getMessage(), FailureCode.UNKNOWN, e);
    } catch (UnableToSendRequestException | InvalidSessionException e) {
      throw new MetadataResolvingException(e.getMessage(), FailureCode.CONNECTION_FAILURE, e);
    } catch (Exception e) {
      throw new MetadataResolvingException("Unable to resolve metadata for: " + metadataKey, FailureCode.UNKNOWN, e);
    }
    return currentDynamicObjectBuilderManager.getMetadata();
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    MetadataService metadataService = serviceFactory.metadataService(soapConnection);

    DescribeGlobalResult describeGlobalResult;
    try {
      // Empty header map; a connection failure here is reported as CONNECTION_FAILURE with no key
      // named.
      describeGlobalResult = metadataService.describeGlobal(Collections.emptyMap());
    } catch (com.sforce.ws.ConnectionException e) {
      throw new MetadataResolvingException("Unable to retrieve keys!", FailureCode.CONNECTION_FAILURE, e);
    }
    DescribeGlobalSObjectResult[] sobjects = describeGlobalResult.getSobjects();
    // A null sobjects array yields an empty set; otherwise Collectors.toSet drops keys that are
    // equal.
    Set<MetadataKey> metadataKeys = Collections.emptySet();
    if (sobjects != null) {
      metadataKeys = Stream.of(sobjects)
          .map(sobject -> MetadataKeyBuilder.newKey(sobject.getName())
              .withDisplayName(sobject.getLabel())
              .build())
          .collect(Collectors.toSet());
    }
    return metadataKeys;
  }

  @Override
  public String getResolverName() {
    // Uses the fully qualified class name, unlike the other resolvers here, which use the simple
    // name.
    return SObjectMetadataCategoryResolver.class.getName();
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    MetadataService metadataService = serviceFactory.metadataService(soapConnection);
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    DynamicObjectBuilderManager currentDynamicObjectBuilderManager =
        new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataService), typeBuilder.objectType().id(metadataKey));
    // The input enricher factory is used here; every other step mirrors getOutputType, including
    // the exception mapping.
    InputMetadataEnricherFactoryCreator outputMetadataEnricherFactoryCreator = new InputMetadataEnricherFactoryCreator(
                                                                                                                       metadataService);
    MetadataEnricherFactory currentMetadataEnricherFactory =
        outputMetadataEnricherFactoryCreator.createMetadataEnricherFactory(currentDynamicObjectBuilderManager, metadataKey, 0);
    SObjectMetadataAgregator sObjectMetadataAgregator =
        new SObjectMetadataAgregator(currentMetadataEnricherFactory, metadataKey, currentDynamicObjectBuilderManager,
                                     metadataService);
    try {
      sObjectMetadataAgregator.computeMetadata();
    } catch (InvalidSObjectException | InvalidRequestDataException | UnableToRetrieveResponseException e) {
      throw new MetadataResolvingException(e.getMessage(), FailureCode.UNKNOWN, e);
    } catch (UnableToSendRequestException | InvalidSessionException e) {
      throw new MetadataResolvingException(e.getMessage(), FailureCode.CONNECTION_FAILURE, e);
    } catch (Exception e) {
      throw new MetadataResolvingException("Unable to resolve metadata for: " + metadataKey, FailureCode.UNKNOWN, e);
    }
    return currentDynamicObjectBuilderManager.getMetadata();
  }

}
