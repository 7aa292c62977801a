/*
 * Supplies DataSense metadata for Apex SOAP operations. It downloads the WSDL of each Apex class
 * named in the Apex configuration and parses them with WsdlDatasenseParser. Each of the three
 * resolver methods pulls the SOAP connection and Apex configuration from the metadata context on
 * its own. Each then gets an ApexAPIService from the shared ServiceFactory and parses the
 * downloaded WSDLs, so nothing carries over between calls. getKeys turns the parser's composed key
 * ids into two-level MetadataKeys, while the input and output resolvers return an untyped any type
 * once parsing succeeds.
 */
package org.mule.extension.salesforce.internal.datasense;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.internal.config.ApexConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.util.MetadataUtil;
import org.mule.extension.salesforce.internal.service.ApexAPIService;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.modules.wsdl.datasense.WsdlDatasenseException;
import org.mule.modules.wsdl.datasense.WsdlDatasenseParser;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class ApexSoapMetadataCategoryResolver
    implements
    InputTypeResolver<String>,
    TypeKeysResolver,
    OutputTypeResolver<String> {

  /**
   * Shared by all three resolver methods; each call asks it for an ApexAPIService built from the
   * connection of that call.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    final ApexConfiguration apexConfiguration = MetadataUtil.extractApexConfiguration(metadataContext);

    ApexAPIService apexAPIService = serviceFactory.apexService(soapConnection);

    // The class names come from the Apex parameters of the configuration, and the returned URLs
    // are handed straight to the parser below.
    final List<URL> apexWSDLUrls = apexAPIService.downloadWSDLFiles(apexConfiguration.getApexParameters().getApexClassNames());
    final WsdlDatasenseParser wsdlMetadata = new WsdlDatasenseParser();
    try {
      // Keys are registered under the category name from getCategoryName. A parse failure surfaces
      // as a MetadataResolvingException with FailureCode.UNKNOWN and the original cause attached.
      wsdlMetadata.addMetadata(apexWSDLUrls, getCategoryName(), null);
    } catch (WsdlDatasenseException e) {
      throw new MetadataResolvingException("Unable to parse WSDL files.", FailureCode.UNKNOWN, e);
    }

    // Composed keys have the form "parent||child"; only two-level keys are exposed
    return wsdlMetadata.getMetaDataKeys()
        .stream()
        .map(composedMetaDataKey -> {
          // split takes a regular expression, so the pipes must be escaped. For example, "Svc||op"
          // yields ["Svc", "op"] and becomes a parent key Svc with a child op, each id doubling as
          // its display name.
          final String[] levelIds = composedMetaDataKey.getId().split("\\|\\|");
          MetadataKey metadataKey = null;
          // Ids with one level, or with more than two, map to null here and are removed by the
          // nonNull filter, so they never reach the returned set.
          if (levelIds.length == 2) {
            metadataKey = MetadataKeyBuilder.newKey(levelIds[0])
                .withDisplayName(levelIds[0])
                .withChild(MetadataKeyBuilder.newKey(levelIds[1]).withDisplayName(levelIds[1]))
                .build();
          }
          return metadataKey;
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
  }

  @Override
  public String getResolverName() {
    // The fully qualified class name serves as the resolver name, so it follows any rename or move
    // of the class.
    return ApexSoapMetadataCategoryResolver.class.getName();
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    final ApexConfiguration apexConfiguration = MetadataUtil.extractApexConfiguration(metadataContext);

    ApexAPIService apexAPIService = serviceFactory.apexService(soapConnection);

    final List<URL> apexWSDLUrls = apexAPIService.downloadWSDLFiles(apexConfiguration.getApexParameters().getApexClassNames());
    final WsdlDatasenseParser wsdlMetadata = new WsdlDatasenseParser();
    try {
      // Parsing runs before the type is returned, so a WSDL that cannot be parsed makes input
      // resolution fail with a MetadataResolvingException.
      wsdlMetadata.addMetadata(apexWSDLUrls, this.getClass().getSimpleName(), null);
    } catch (WsdlDatasenseException e) {
      throw new MetadataResolvingException("Unable to parse WSDL files.", FailureCode.UNKNOWN, e);
    }

    // Whatever the key, the input is described as an untyped any type from the Java type loader.
    return new BaseTypeBuilder(JavaTypeLoader.JAVA)
        .anyType()
        .build();
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    final SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    final ApexConfiguration apexConfiguration = MetadataUtil.extractApexConfiguration(metadataContext);

    ApexAPIService apexAPIService = serviceFactory.apexService(soapConnection);

    final List<URL> apexWSDLUrls = apexAPIService.downloadWSDLFiles(apexConfiguration.getApexParameters().getApexClassNames());
    final WsdlDatasenseParser wsdlMetadata = new WsdlDatasenseParser();
    try {
      // As in getInputMetadata, a parse failure here stops output resolution before any type is
      // returned.
      wsdlMetadata.addMetadata(apexWSDLUrls, this.getClass().getSimpleName(), null);
    } catch (WsdlDatasenseException e) {
      throw new MetadataResolvingException("Unable to parse WSDL files.", FailureCode.UNKNOWN, e);
    }

    // The output is likewise an untyped any type, independent of the key.
    return new BaseTypeBuilder(JavaTypeLoader.JAVA)
        .anyType()
        .build();
  }

  /**
   * Category name that getKeys passes to the parser when registering the WSDL keys.
   */
  public String getCategoryName() {
    return "ApexSoapMetadataCategory";
  }
}
