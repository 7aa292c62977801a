/*
 * Resolves keys and input and output types for Apex SOAP operations from the WSDLs of the Apex
 * classes named in the configuration. Each of the three entry points repeats the same steps
 * independently: it pulls the connection and the Apex configuration from the context, downloads
 * the WSDL files through the connection's ApexService, and parses them into a fresh
 * WsdlDatasenseParser. getKeys returns every non-null key the parser finds. The type methods look
 * up one operation by a class and method composite id and return its "parameters" type. Nothing is
 * cached, so every call downloads and parses again.
 */
package org.mule.extension.salesforce.internal.metadata;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.ApexSoapMetadataKey;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.metadata.util.MetadataUtil;
import org.mule.extension.salesforce.internal.metadata.wsdlinvoker.WsdlDatasenseParser;
import org.mule.extension.salesforce.internal.service.ApexService;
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
 * This metadata resolver is used to get the metadata keys for Apex SOAP services based on the user configured WSDL resources. It
 * fetches the corresponding sub-class member through {@link ApexSoapMetadataKey} to create an Operation
 */
public class ApexSoapMetadataResolver implements InputTypeResolver<ApexSoapMetadataKey>, TypeKeysResolver,
    OutputTypeResolver<ApexSoapMetadataKey> {


  private static final Logger logger = LoggerFactory.getLogger(ApexSoapMetadataResolver.class);
  /**
   * The map entry read from the parser's per-operation input and output metadata.
   */
  private static final String PARAMETERS = "parameters";

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    logger.debug("Processing keys for apex soap...");
    SalesforceConnection salesforceConnection = MetadataUtil.extractConnection(metadataContext);
    SalesforceConfiguration configuration = MetadataUtil.extractApexConfiguration(metadataContext);

    ApexService apexService = salesforceConnection.getApexService();
    // Download failures are raised here, outside the try block, so they propagate as thrown by
    // ApexService instead of being wrapped.
    List<URL> apexWSDLUrls = apexService
        .downloadWSDLFiles(configuration.getApexParameters().getApexClassNames(),
                           new ReadTimeoutParams(0, TimeUnit.SECONDS));

    WsdlDatasenseParser wsdlMetadata = new WsdlDatasenseParser();
    // Parse all the WSDL files and grab all the metadata we need
    try {
      wsdlMetadata.addMetadata(apexWSDLUrls, null);
    } catch (Exception e) {
      // Any exception during parsing, checked or unchecked, is reported as a
      // MetadataResolvingException with code UNKNOWN, and the cause is kept attached.
      throw new MetadataResolvingException("Unable to parse WSDL files.", FailureCode.UNKNOWN, e);
    }

    // Null keys are dropped, and collecting into a Set merges keys that are equal.
    return wsdlMetadata
        .getMetaDataKeys()
        .stream()
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
  }

  @Override
  public String getResolverName() {
    // The fully qualified class name identifies this resolver.
    return ApexSoapMetadataResolver.class.getName();
  }


  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, ApexSoapMetadataKey metadataKey)
      throws MetadataResolvingException, ConnectionException {
    logger.debug("Computing apex soap input metadata for key: {}", metadataKey);
    SalesforceConnection salesforceConnection = MetadataUtil.extractConnection(metadataContext);
    SalesforceConfiguration configuration = MetadataUtil.extractApexConfiguration(metadataContext);
    ApexService apexService = salesforceConnection.getApexService();
    List<URL> apexWSDLUrls = apexService
        .downloadWSDLFiles(configuration.getApexParameters().getApexClassNames(),
                           new ReadTimeoutParams(0, TimeUnit.SECONDS));

    WsdlDatasenseParser wsdlMetadata = new WsdlDatasenseParser();

    try {
      // The id joins class and method with "||": for class MyService and method doWork it is
      // "MyService||doWork".
      String metadataCompositeKeyId = metadataKey.getClassName() + "||" + metadataKey.getMethodName();
      wsdlMetadata.addMetadata(apexWSDLUrls, null);
      // If no entry exists for the id, the resulting NullPointerException is caught below and
      // wrapped. If the entry has no "parameters" part, null is returned.
      return wsdlMetadata.getInputMetaData(metadataCompositeKeyId).get(PARAMETERS);
    } catch (Exception e) {
      throw new MetadataResolvingException("Unable to parse WSDL files.", FailureCode.UNKNOWN, e);
    }
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, ApexSoapMetadataKey metadataKey)
      throws MetadataResolvingException, ConnectionException {
    logger.debug("Computing apex soap output metadata for key: {}", metadataKey);
    SalesforceConnection salesforceConnection = MetadataUtil.extractConnection(metadataContext);
    SalesforceConfiguration configuration = MetadataUtil.extractApexConfiguration(metadataContext);
    ApexService apexService = salesforceConnection.getApexService();
    List<URL> apexWSDLUrls = apexService
        .downloadWSDLFiles(configuration.getApexParameters().getApexClassNames(),
                           new ReadTimeoutParams(0, TimeUnit.SECONDS));

    WsdlDatasenseParser wsdlMetadata = new WsdlDatasenseParser();

    try {
      // Uses the same id form as the input lookup, so both sides of an operation resolve from one
      // key.
      String metadataCompositeKeyId = metadataKey.getClassName() + "||" + metadataKey.getMethodName();
      wsdlMetadata.addMetadata(apexWSDLUrls, null);
      return wsdlMetadata.getOutputMetaData(metadataCompositeKeyId).get(PARAMETERS);
    } catch (Exception e) {
      throw new MetadataResolvingException("Unable to parse WSDL files.", FailureCode.UNKNOWN, e);
    }
  }

  @Override
  public String getCategoryName() {
    // All three resolver roles report this one category, which ties the keys to the input and
    // output types.
    return "ApexSoapMetadataCategory";
  }


}
