/*
 * Resolves design-time metadata for Salesforce platform events. Keys come from a describeGlobal
 * call, filtered to object names ending in __e. Input and output types are built the same way: a
 * DynamicObjectBuilderManager starts from an object type whose id is the event name. An enricher
 * factory (input or output variant) and an SObjectMetadataAgregator then fill that manager, and
 * its result is returned. Service exceptions are mapped either to CONNECTION_FAILURE or UNKNOWN
 * failure codes.
 */
package org.mule.extension.salesforce.internal.datasense;

import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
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
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class PlatformEventMetadataCategory
    implements InputTypeResolver<String>, TypeKeysResolver,
    OutputTypeResolver<String> {

  /**
   * Every resolver call gets its own MetadataService from this factory, built on that call's
   * connection.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {

    //Create Metadata Service
    final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    MetadataService metadataService = serviceFactory.metadataService(soapConnection);

    //Create DynamicObjectBuilderManager
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    // The root object type carries the event's API name as its id. The aggregator fills fields
    // into this manager, and its getMetadata result is the value returned at the end.
    DynamicObjectBuilderManager currentDynamicObjectBuilderManager =
        new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataService),
                                        typeBuilder.objectType().id(metadataKey));

    //Create MetadataEnrichFactoryCreator
    InputMetadataEnricherFactoryCreator inputMetadataEnricherFactoryCreator = new InputMetadataEnricherFactoryCreator(metadataService);
    // The input variant of the enricher factory is the only step where this method differs from
    // getOutputType.
    MetadataEnricherFactory currentMetadataEnricherFactory =
        inputMetadataEnricherFactoryCreator
            .createMetadataEnricherFactory(currentDynamicObjectBuilderManager, metadataKey, 0);

    //Create the Sobject Metadata aggregator
    SObjectMetadataAgregator sObjectMetadataAgregator =
        new SObjectMetadataAgregator(currentMetadataEnricherFactory, metadataKey,
                                     currentDynamicObjectBuilderManager,
                                     metadataService);
    try {
      // computeMetadata returns nothing used here. Its work lands in the shared builder manager.
      sObjectMetadataAgregator.computeMetadata();
    } catch (InvalidSObjectException | InvalidRequestDataException | UnableToRetrieveResponseException e) {
      // Errors about the object or the request data keep their message and are classed UNKNOWN.
      throw new MetadataResolvingException(e.getMessage(), FailureCode.UNKNOWN, e);
    }
    catch (UnableToSendRequestException | InvalidSessionException e){
      // Send and session errors are marked as connection failures rather than unknown ones.
      throw new MetadataResolvingException(e.getMessage(), FailureCode.CONNECTION_FAILURE, e);
    } catch (Exception e) {
      // Any other exception gets a generic message that names the event key.
      throw  new MetadataResolvingException("Unable to resolve metadata for: " + metadataKey, FailureCode.UNKNOWN, e);
    }

    return currentDynamicObjectBuilderManager.getMetadata();
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    //Create Metadata Service
    final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    // Each call repeats the full build with no reuse of an earlier input computation.
    MetadataService metadataService = serviceFactory.metadataService(soapConnection);

    //Create DynamicObjectBuilderManager
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    DynamicObjectBuilderManager currentDynamicObjectBuilderManager =
        new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataService),
                                        typeBuilder.objectType().id(metadataKey));

    //Create MetadataEnrichFactoryCreator
    OutputMetadataEnricherFactoryCreator outputMetadataEnricherFactoryCreator = new OutputMetadataEnricherFactoryCreator(metadataService);
    // The output enricher factory decides which fields appear in the returned type.
    MetadataEnricherFactory currentMetadataEnricherFactory =
        outputMetadataEnricherFactoryCreator
            .createMetadataEnricherFactory(currentDynamicObjectBuilderManager, metadataKey, 0);

    //Create the Sobject Metadata aggregator
    SObjectMetadataAgregator sObjectMetadataAgregator =
        new SObjectMetadataAgregator(currentMetadataEnricherFactory, metadataKey,
                                     currentDynamicObjectBuilderManager,
                                     metadataService);
    try {
      // The same exception mapping as the input path applies here.
      sObjectMetadataAgregator.computeMetadata();
    } catch (InvalidSObjectException | InvalidRequestDataException | UnableToRetrieveResponseException e) {
      throw new MetadataResolvingException(e.getMessage(), FailureCode.UNKNOWN, e);
    }
    catch (UnableToSendRequestException | InvalidSessionException e){
      throw new MetadataResolvingException(e.getMessage(), FailureCode.CONNECTION_FAILURE, e);
    } catch (Exception e) {
      throw  new MetadataResolvingException("Unable to resolve metadata for: " + metadataKey, FailureCode.UNKNOWN, e);
    }

    // The returned type is the manager's state after aggregation.
    return currentDynamicObjectBuilderManager.getMetadata();
  }


  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    // The set stays empty when describeGlobal returns nothing or no object name ends in __e.
    final Set<MetadataKey> metadataKeys = new HashSet<>();

    //Extract the Connection
    SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    MetadataService metadataService = serviceFactory.metadataService(soapConnection);

    //Describe Global
    DescribeGlobalResult describeGlobalResult = null;
    try {
      // Failures from the SOAP library's own ConnectionException are converted here and reported
      // as connection failures.
      describeGlobalResult = metadataService.describeGlobal(new HashMap<>());
    } catch (com.sforce.ws.ConnectionException e) {
      throw new MetadataResolvingException("Unable to build metadata keys!",
                                           FailureCode.CONNECTION_FAILURE, e);
    }

    // A null describe result or a null object array yields an empty key set rather than an error.
    if (describeGlobalResult != null) {
      DescribeGlobalSObjectResult[] sobjects = describeGlobalResult.getSobjects();
      if (sobjects != null) {
        for (DescribeGlobalSObjectResult sobject : sobjects) {
          String key = sobject.getName();
          // StringUtils.endsWith is null-safe, so an object without a name is skipped rather than
          // throwing.
          if (StringUtils.endsWith(key, "__e")) {

            // Label Order Event with name Order_Event__e gives the display name Order Event
            // (Order_Event__e).
            String displayName = String.format("%s (%s)", sobject.getLabel(),key);
            MetadataKey dataKey = MetadataKeyBuilder
                .newKey(sobject.getName())
                .withDisplayName(displayName).build();
            // The key id is the API name, and the type resolvers above receive this string as
            // metadataKey.
            metadataKeys.add(dataKey);
          }
        }
      }
    }

    return metadataKeys;
  }

  @Override
  public String getCategoryName() {
    // The category name is a fixed string.
    return "PlatformEventMetadataCategory";
  }

  @Override
  public String getResolverName() {
    // The fully qualified class name serves as the resolver name.
    return PlatformEventMetadataCategory.class.getName();
  }

}
