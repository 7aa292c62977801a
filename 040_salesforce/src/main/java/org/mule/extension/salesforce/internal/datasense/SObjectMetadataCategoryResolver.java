/*
 * Resolves DataSense metadata for Salesforce SObjects. Keys come from a describeGlobal call, with
 * one key per SObject: its API name is the id and its label is the display name. Input and output
 * types are built the same way: a DynamicObjectBuilderManager holds an object type whose id is the
 * SObject name, an input or output enricher factory is created for it, and an
 * SObjectMetadataAgregator fills the type through computeMetadata. The query-entity methods reuse
 * the key and input-type paths. Each call gets its own metadata service from the connection, so
 * the only state kept between calls is the service factory.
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
 * This resolver provides the keys, the input/output metadata and the query entities for a given sobject.
 */
public class SObjectMetadataCategoryResolver implements InputTypeResolver<String>, TypeKeysResolver, OutputTypeResolver<String>,
    QueryEntityResolver {

  /**
   * The only instance state; each resolver method uses it to build a fresh MetadataAPIService from
   * the connection in the metadata context.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  @Override
  public String getCategoryName() {
    return "SObjectMetadataCategory";
  }

  @Override
  public Set<MetadataKey> getEntityKeys(MetadataContext metadataContext)
      throws MetadataResolvingException, ConnectionException {
    // Query entities are exactly the SObject keys, so every SObject offered as a type is also
    // offered as a query entity.
    return getKeys(metadataContext);
  }

  @Override
  public MetadataType getEntityMetadata(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    // An entity's type is its input type, not its output type, so query entities follow whatever
    // the input enricher produces.
    return getInputMetadata(metadataContext, metadataKey);
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {

    final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    final MetadataAPIService metadataService = serviceFactory.metadataService(soapConnection);
    // Builds Java-loader types; the object type created below gets the SObject name as its id, for
    // example "Account".
    final BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);

    // The same manager instance is passed to both the enricher factory and the aggregator, and its
    // getMetadata result is returned at the end, so all three must share it.
    DynamicObjectBuilderManager currentDynamicObjectBuilderManager =
        new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataService), typeBuilder.objectType().id(metadataKey));

    // Using the output enricher factory creator is the only difference between this method and
    // getInputMetadata.
    OutputMetadataEnricherFactoryCreator outputMetadataEnricherFactoryCreator =
        new OutputMetadataEnricherFactoryCreator(metadataService);
    MetadataEnricherFactory currentMetadataEnricherFactory =
        outputMetadataEnricherFactoryCreator.createMetadataEnricherFactory(currentDynamicObjectBuilderManager, metadataKey, 0);

    SObjectMetadataAgregator sObjectMetadataAgregator = new SObjectMetadataAgregator(currentMetadataEnricherFactory, metadataKey,
                                                                                     currentDynamicObjectBuilderManager,
                                                                                     metadataService);

    try {
      // Must finish before getMetadata is read, because the manager's type is filled during this
      // call.
      sObjectMetadataAgregator.computeMetadata();
    } catch (InvalidSObjectException | InvalidRequestDataException | UnableToRetrieveResponseException e) {
      throw new MetadataResolvingException(e.getMessage(), FailureCode.UNKNOWN, e);
    } catch (UnableToSendRequestException | InvalidSessionException e) {
      // Send and session failures are reported as CONNECTION_FAILURE, while invalid SObject,
      // request data or response errors above keep the service message under UNKNOWN.
      throw new MetadataResolvingException(e.getMessage(), FailureCode.CONNECTION_FAILURE, e);
    } catch (Exception e) {
      // Any other failure is wrapped with the SObject name in the message, so the failing key
      // shows up in the error.
      throw new MetadataResolvingException("Unable to resolve metadata for: " + metadataKey, FailureCode.UNKNOWN, e);
    }

    return currentDynamicObjectBuilderManager.getMetadata();
  }

  /**
   * Retrieves all the available keys, each one of those keys represented the name of the SObjects and the label of each one of
   * the selectors.
   *
   * @param metadataContext the metadata context of the resolver.
   * @return the set of metadata keys to display.
   * @throws MetadataResolvingException in case there is some error resolving the metadata keys.
   * @throws ConnectionException in case there is some connection problem.
   */
  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext)
      throws MetadataResolvingException, ConnectionException {

    final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    final MetadataAPIService metadataService = serviceFactory.metadataService(soapConnection);

    // Retrieves the complete list of sobjects
    final DescribeGlobalResultDTO describeGlobalResult = metadataService.describeGlobal(Collections.emptyMap());

    // Maps sobject entries into MetadataKeys
    final List<DescribeGlobalResultDTO.DescribeGlobalSObjectResultDTO> sobjects = describeGlobalResult.getSobjects();
    // This stays an empty set when describeGlobal returns no SObject list, so a missing list gives
    // no keys instead of an error.
    Set<MetadataKey> metadataKeys = Collections.emptySet();

    if (sobjects != null) {
      // Each SObject becomes a key whose id is its name and whose display name is its label,
      // collected into a set.
      metadataKeys = sobjects.stream()
          .map(sobject -> MetadataKeyBuilder.newKey(sobject.getName()).withDisplayName(sobject.getLabel()).build())
          .collect(Collectors.toSet());
    }

    return metadataKeys;
  }

  @Override
  public String getResolverName() {
    // Returns the fully qualified class name.
    return SObjectMetadataCategoryResolver.class.getName();
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {

    final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    final MetadataAPIService metadataService = serviceFactory.metadataService(soapConnection);
    final BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);

    DynamicObjectBuilderManager currentDynamicObjectBuilderManager =
        new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataService), typeBuilder.objectType().id(metadataKey));

    // Uses the input enricher factory creator; everything else follows the same steps as
    // getOutputType, including the shared manager and the error mapping.
    InputMetadataEnricherFactoryCreator outputMetadataEnricherFactoryCreator =
        new InputMetadataEnricherFactoryCreator(metadataService);
    MetadataEnricherFactory currentMetadataEnricherFactory =
        outputMetadataEnricherFactoryCreator.createMetadataEnricherFactory(currentDynamicObjectBuilderManager, metadataKey, 0);

    SObjectMetadataAgregator sObjectMetadataAgregator = new SObjectMetadataAgregator(currentMetadataEnricherFactory, metadataKey,
                                                                                     currentDynamicObjectBuilderManager,
                                                                                     metadataService);

    try {
      // Fills the shared manager's object type; getMetadata below returns that type, so this call
      // has to come first.
      sObjectMetadataAgregator.computeMetadata();
    } catch (InvalidSObjectException | InvalidRequestDataException | UnableToRetrieveResponseException e) {
      throw new MetadataResolvingException(e.getMessage(), FailureCode.UNKNOWN, e);
    } catch (UnableToSendRequestException | InvalidSessionException e) {
      // Connection-level failures are reported as CONNECTION_FAILURE, the same mapping
      // getOutputType uses.
      throw new MetadataResolvingException(e.getMessage(), FailureCode.CONNECTION_FAILURE, e);
    } catch (Exception e) {
      throw new MetadataResolvingException("Unable to resolve metadata for: " + metadataKey, FailureCode.UNKNOWN, e);
    }

    return currentDynamicObjectBuilderManager.getMetadata();
  }
}
