package org.mule.extension.salesforce.internal.datasense;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.ApexSoapMetadataKey;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.util.MetadataUtil;
import org.mule.extension.salesforce.internal.datasense.wsdlinvoker.WsdlDatasenseParser;
import org.mule.extension.salesforce.internal.service.ApexAPIService;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This metadata resolver provides a set of keys for each one of the classes that were requested through the configuration
 * parameters.
 * <p>
 * Once the user selects one of those classes It creates the metadata for the Input Parameters and the Output of the selected
 * class.
 * <p>
 * This resolver downloads the WSDL documents declared in the configuration, then computes the list of metadata keys using
 * the {@code WsdlDatasenseParser} and from each method that belongs to the class provided.
 * <p>
 * It also generates the metadata for the entries and the return type of those methods that belong to the specific class
 * selected.
 */
public class ApexSoapMetadataCategoryResolver implements InputTypeResolver<ApexSoapMetadataKey>,
    TypeKeysResolver,
    OutputTypeResolver<ApexSoapMetadataKey> {

  /**
   * Logger for debug messages.
   */
  private static final Logger logger = LoggerFactory.getLogger(ApexSoapMetadataCategoryResolver.class);
  /**
   * A new ApexAPIService is built from this factory on every call, so no WSDL or parser state
   * carries over between calls.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();
  /**
   * Entry read from the map the parser returns for a method, in both input and output resolution.
   */
  private final static String PARAMETERS = "parameters";

  /**
   * This function is in charge of obtaining the keys of the input and output metadata for:
   *
   * - the input parameters - and the return value of the method
   */
  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext)
      throws MetadataResolvingException, ConnectionException {

    logger.debug("Processing keys for apex soap...");

    final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    final SalesforceConfiguration configuration = MetadataUtil.extractApexConfiguration(metadataContext);

    final ApexAPIService apexAPIService = serviceFactory.apexService(soapConnection);
    // All configured classes' WSDLs are downloaded again on every key, input or output request.
    // Download and connection errors happen outside the try and propagate unwrapped.
    final List<URL> apexWSDLUrls = apexAPIService.downloadWSDLFiles(configuration.getApexParameters().getApexClassNames());
    final WsdlDatasenseParser wsdlMetadata = new WsdlDatasenseParser();

    // Only parsing is wrapped; any exception it throws is reported as FailureCode.UNKNOWN with the
    // cause kept.
    try {
      // Keys exist only after addMetadata has run. Null keys are dropped, and collecting into a
      // set collapses duplicates.
      wsdlMetadata.addMetadata(apexWSDLUrls, null);
    } catch (Exception e) {
      throw new MetadataResolvingException("Unable to parse WSDL files.", FailureCode.UNKNOWN, e);
    }

    // Generate metadataKeys of each class selected.
    return wsdlMetadata.getMetaDataKeys()
        .stream()
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
  }

  @Override
  public String getResolverName() {
    // The fully qualified class name is used here, unlike the simple name in
    // NativeSOQLMetadataCategoryResolver.
    return ApexSoapMetadataCategoryResolver.class.getName();
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, ApexSoapMetadataKey metadataKey)
      throws MetadataResolvingException, ConnectionException {

    logger.debug("Computing apex soap input metadata for key: {}", metadataKey);

    final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    final SalesforceConfiguration configuration = MetadataUtil.extractApexConfiguration(metadataContext);

    final ApexAPIService apexAPIService = serviceFactory.apexService(soapConnection);
    // This repeats the download and full parse of every configured WSDL, even though only one
    // method's metadata is needed.
    final List<URL> apexWSDLUrls = apexAPIService.downloadWSDLFiles(configuration.getApexParameters().getApexClassNames());
    final WsdlDatasenseParser wsdlMetadata = new WsdlDatasenseParser();

    try {
      // The lookup id joins class and method with "||"; class Foo and method bar give "Foo||bar".
      final String metadataCompositeKeyId = metadataKey.getClassName() + "||" + metadataKey.getMethodName();
      wsdlMetadata.addMetadata(apexWSDLUrls, null);

      // Any failure here, including a failed cast, is inside the try and surfaces as "Unable to
      // parse WSDL files."
      return (MetadataType) wsdlMetadata.getInputMetaData(metadataCompositeKeyId).get(PARAMETERS);
    } catch (Exception e) {
      throw new MetadataResolvingException("Unable to parse WSDL files.", FailureCode.UNKNOWN, e);
    }
  }

  /**
   * Loads the metadata for the return parameter of the method.
   */
  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, ApexSoapMetadataKey metadataKey)
      throws MetadataResolvingException, ConnectionException {

    logger.debug("Computing apex soap output metadata for key: {}", metadataKey);

    final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    final SalesforceConfiguration configuration = MetadataUtil.extractApexConfiguration(metadataContext);

    final ApexAPIService apexAPIService = serviceFactory.apexService(soapConnection);
    final List<URL> apexWSDLUrls = apexAPIService.downloadWSDLFiles(configuration.getApexParameters().getApexClassNames());
    final WsdlDatasenseParser wsdlMetadata = new WsdlDatasenseParser();

    try {
      // Same id format as in getInputMetadata, so both sides of one key resolve against the same
      // entry.
      final String metadataCompositeKeyId = metadataKey.getClassName() + "||" + metadataKey.getMethodName();
      wsdlMetadata.addMetadata(apexWSDLUrls, null);

      return (MetadataType) wsdlMetadata.getOutputMetaData(metadataCompositeKeyId).get(PARAMETERS);
    } catch (Exception e) {
      throw new MetadataResolvingException("Unable to parse WSDL files.", FailureCode.UNKNOWN, e);
    }
  }

  @Override
  public String getCategoryName() {
    // This name differs from the one used by the SObject resolvers.
    return "ApexSoapMetadataCategory";
  }

}
